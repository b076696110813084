package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 5)
final class StreamInfo {
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    String getTitle() { return ""; }

    static StreamInfo empty() { return new StreamInfo(); }
}
