package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 7)
class AudioCacheMap {
    interface DeleteListener { void onDelete(String key, String path, boolean success); }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    void merge(AudioCacheMap other) { }
    boolean hasItem(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.State getState(String key) { return CacheItem.State.NONE; }
    void setState(String key, CacheItem.State state) { }
    boolean isCached(String key) { return false; }
    void setCached(String key, boolean cached) { }
    String getPath(String key) { return ""; }
    String getUri(String key) { return ""; }
    String getDirectory() { return ""; }
    void setValue(String key, int value) { }
    void setValue(String key, int value, CacheItem.State state) { }
    String createFilename(String key) { return ""; }
    void setFilename(String key, String filename) { }
}
