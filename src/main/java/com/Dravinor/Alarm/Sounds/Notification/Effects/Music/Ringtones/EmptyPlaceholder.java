/*
 * Declares an empty final class that holds no state or behavior.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

public final class EmptyPlaceholder {
}
