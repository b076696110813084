/*
 * Maps a screen index to its title from the activity_000_titles string array, falling back to the
 * app's name.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of R.array.activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at index, or the app's name for an index that lists no screen.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Example: with three titles, index 2 gives the third one, while index 3 or -1 gives
        // app_name. The array is read from resources on every call.
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }
}
