/*
 * Null-tolerant equality: null equals only null, and otherwise a's equals decides.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null or equal.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
