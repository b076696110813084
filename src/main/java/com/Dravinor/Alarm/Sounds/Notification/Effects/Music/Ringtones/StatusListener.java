/*
 * Callback receiving a cache key together with that item's new state.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told when a cached item's state changes.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
