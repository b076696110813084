/*
 * Reads the chosen player type from private shared preferences, where it is stored by constant
 * name; with nothing stored the default is STREAM, and a stored name matching no constant makes
 * valueOf throw.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Audio preferences of the app.
 */
final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences";
    private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
