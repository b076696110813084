/*
 * Negative times show as 0:00, and there is no hour field, so 3600000 ms shows as "60:00".
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Formats play times for the music controls.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 75000 gives "1:15".
     */
    static String formatTime(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
