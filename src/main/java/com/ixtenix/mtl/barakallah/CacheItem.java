package com.ixtenix.mtl.barakallah;

/**
 * One entry of an {@link AudioCacheMap}: whether the track is on disk, where, what the cache is
 * doing with it and the playback position saved for it.
 */
public class CacheItem {
    /**
     * Download states (NONE to READY) and playback states (PLAYING to STOPPED) of a track.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the downloaded file is in the cache folder. */
    public boolean cached;
    /** Full path of the cached file; empty until a path was made for the track. */
    public String fileName = "";
    /**
     * A new item starts at NONE, not cached, with an empty fileName.
     */
    public CacheState state = CacheState.NONE;
    /** Saved playback position in milliseconds. */
    public int position;

    /**
     * An item that is not cached, has no file and no state.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing the returned item affects no other entry.
        return new CacheItem();
    }
}
