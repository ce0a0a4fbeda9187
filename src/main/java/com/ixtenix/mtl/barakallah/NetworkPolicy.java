package com.ixtenix.mtl.barakallah;

/**
 * Says whether the audio cache may use the network. This app has no setting that limits it, so
 * downloads are always allowed.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /** True when the cache may download tracks. */
    static boolean isAllowed() {
        // No setting is consulted, so both checks always pass.
        return true;
    }

    /** True when queued tracks may be downloaded now. */
    static boolean isDownloadAllowed() {
        return true;
    }
}
