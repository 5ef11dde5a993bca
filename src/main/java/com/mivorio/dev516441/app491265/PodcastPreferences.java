package com.mivorio.dev516441.app491265;

import android.content.Context;

/**
 * The player settings that the stations read when they start.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev516441.app491265.PodcastPreferences";

    private PodcastPreferences() {
    }

    /** The saved player type, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name());
        // The default applies only when nothing is saved; a saved name that is not a PlayerType
        // constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
