package com.ixtenix.mtl.barakallah;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the app-wide playback preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.ixtenix.mtl.barakallah.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * Returns the saved player type, stored by enum name, or {@link PlayerType#STREAM} when none is
     * saved.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
