package com.ixtenix.mtl.barakallah;

/**
 * Something that loads tracks into the audio cache ({@link AudioCacheService}).
 */
public interface TrackLoader {
    /**
     * Told of each cache state change of a track, keyed by the track's source URI.
     */
    interface StatusListener {
        /**
         * Called for each change, so the same URI may come in several times as the track moves
         * from state to state.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
