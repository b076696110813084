package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The audio cache as its users see it; AudioCacheService implements it. The screen keeps one
 * under this type, and calls nothing through it.
 */
interface AudioCache {
}
