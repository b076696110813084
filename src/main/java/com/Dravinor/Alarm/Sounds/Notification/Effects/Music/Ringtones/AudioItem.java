/*
 * Describes one playlist track: its location, its display texts, and whether it is a file or a
 * live stream. It also carries the track between components as a Parcelable. The location tests
 * split uri into three kinds by prefix: web address, absolute path or asset name. The player uses
 * that split to choose how to open the track. isSame compares tracks by uri and title only, so the
 * other texts and the track type do not affect identity. The read order in CREATOR must match the
 * write order in writeToParcel.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is ({@link #uri}: an asset name, a file path or a web address)
 * and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as written in the track-types array: "file" or "stream".
     */
    enum TrackType {
        FILE("file"), LIVE_STREAM("stream");

        final String value;

        TrackType(String value) {
            this.value = value;
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type written as value; anything but "stream" is a file. */
        static TrackType parse(String value) {
            // The compare ignores case, so "Stream" also gives LIVE_STREAM. Null and unknown words
            // fall to FILE, because equalsIgnoreCase returns false for them.
            return LIVE_STREAM.value.equalsIgnoreCase(value) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * Every caller of empty() gets this one instance. Its uri is null, so isRemote and isAsset
     * both answer false for it.
     */
    private static final AudioItem EMPTY = new AudioItem();

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String publisher;
    /**
     * Defaults to FILE, so an item built with the no-argument constructor always has a type.
     */
    TrackType trackType = TrackType.FILE;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** True for a web address (http or https). */
    boolean isRemote() {
        if (uri == null) return false;
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True for a name inside the app's assets: neither a web address nor an absolute path. */
    boolean isAsset() {
        // A null uri is neither kind. "bell.ogg" is an asset, while "/sdcard/bell.ogg" is a file
        // path.
        return (uri != null) && !isRemote() && !uri.startsWith("/");
    }

    /** True when the track has a web address worth sharing. */
    boolean hasLink() {
        return isRemote();
    }

    /** The last part of a path or address, e.g. "a.wav" for "http://host/dir/a.wav". */
    static String getBaseName(String uri) {
        if (uri == null) return null;
        // With no slash, lastIndexOf gives -1 and the whole string is kept; a trailing slash gives
        // an empty name.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** One shared item with no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track (same uri and title), or both are null. */
    static boolean isSame(AudioItem a, AudioItem b) {
        // The same reference, including both being null, matches at once.
        if (a == b) return true;
        if ((a == null) || (b == null)) return false;
        return EqualityUtils.areEqual(a.uri, b.uri) && EqualityUtils.areEqual(a.title, b.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(publisher);
        // The type goes last and by constant name, not by the "file"/"stream" value, because
        // CREATOR reads it back with valueOf.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.publisher = in.readString();
            // valueOf needs the exact constant name written above, such as "LIVE_STREAM"; the word
            // form that parse takes would not match.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
