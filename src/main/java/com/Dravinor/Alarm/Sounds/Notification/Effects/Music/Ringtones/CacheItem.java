package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 7)
final class CacheItem {
    enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    State state = State.NONE;
    String filename;

    static CacheItem empty() { return new CacheItem(); }
}
