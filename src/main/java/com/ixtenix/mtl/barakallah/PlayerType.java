package com.ixtenix.mtl.barakallah;

/**
 * How the audio screens play their tracks. The intents to {@link AudioService} carry it as the
 * int extra "com.ixtenix.mtl.barakallah.extra.PLAYER_TYPE", by ordinal (0 is {@link #STREAM}).
 */
public enum PlayerType {
    /** Tracks are played from their source by the audio service. */
    STREAM
}
