/*
 * Immutable value holding the numbers and title read from a stream server's status line;
 * StreamInfoTask builds it and TrackInfoTask hands it to its callback. A null title is stored as
 * "", so getTitle never returns null.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info task found: a stream server's status (as its SHOUTcast-style /7.html line
 * gives it) and a title. The shared {@link #empty()} instance means nothing was found.
 */
final class StreamInfo {
    /**
     * All counts are zero and the title is empty, so a status check on it reads as offline.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Stream status: 0 offline, anything else online. */
    final int status;
    /**
     * Listener counts as the server reports them.
     */
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** Bitrate in kbps. */
    final int bitrate;
    private final String title;

    StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = (title != null) ? title : "";
    }

    /** The song or file title, "" when there is none. */
    String getTitle() {
        return title;
    }

    /** The one instance that stands for no info. */
    static StreamInfo empty() {
        return EMPTY;
    }
}
