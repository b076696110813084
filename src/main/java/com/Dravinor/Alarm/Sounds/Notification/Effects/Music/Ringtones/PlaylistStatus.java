/*
 * States a playlist moves through while loading, expanding and saving, each with its own error and
 * cancelled outcome.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Status of the playlist manager, kept in its preferences by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
