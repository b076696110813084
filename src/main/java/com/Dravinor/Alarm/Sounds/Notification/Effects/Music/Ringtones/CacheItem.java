/*
 * Holds one cached track's download flag, list state, cached file name and a stored int, which is
 * the play position in milliseconds. empty() gives the default values, and copy gives a separate
 * item whose fields a caller can change without touching the original.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URI: whether its file was downloaded,
 * its state in the list, the name of its file in the cache's directory and a stored value (the
 * play position in milliseconds).
 */
final class CacheItem {
    enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    State state = State.NONE;
    String filename = "";
    int value;

    /**
     * A new item with nothing set: not downloaded, state NONE, no file name.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.filename = filename;
        item.value = value;
        return item;
    }
}
