package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be filled in (issue 3)
public class AudioItem implements Parcelable {
    enum TrackType {
        FILE, LIVE_STREAM;
        boolean isLiveStream() { return this == LIVE_STREAM; }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String publisher;
    TrackType trackType = TrackType.FILE;

    boolean isRemote() { return false; }
    boolean isAsset() { return false; }
    boolean hasLink() { return false; }
    static String getBaseName(String uri) { return uri; }
    static AudioItem empty() { return new AudioItem(); }
    static boolean isSame(AudioItem a, AudioItem b) { return a == b; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
