package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

// SKELETON: to be filled in (issues 3 and 4)
public class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    enum UpdateMode { AUTOMATIC }
    enum AdvanceReason { MANUAL }

    ArrayList<AudioItem> items = new ArrayList<>();
    ArrayList<Integer> shuffleOrder;
    String name;
    String playlistId;
    String ownerClassName;
    String audioFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    PlaylistExpander.ExpandState expandState;
    AudioService.State playerState = AudioService.State.Stopped;
    int typeAsInt;
    String source;
    String rootPath;
    String filesPath;
    String baseUrl;

    Playlist() { }

    Playlist(PlaylistStore store, Context context, byte flags) { }

    static boolean isExpandable(Context context) { return false; }
    static void prepare() { }

    int getCurrentIndex() { return -1; }
    void setCurrentIndex(int index) { }
    AudioItem getCurrentItem() { return null; }
    AudioItem getItem(int index) { return null; }
    String getUri(int index) { return null; }
    boolean isCurrentIndex(int index) { return false; }
    boolean isSame(Playlist other) { return false; }
    boolean isValidIndex(int index) { return false; }
    int size() { return items.size(); }
    boolean next(AdvanceReason reason) { return false; }
    boolean previous() { return false; }
    void shuffle() { }

    static class PlaylistStore {
        enum State { FINDING, LOADING, LOADED, FAILED, CANCELLED }

        volatile State state = State.FINDING;
        long timestamp;

        PlaylistStore() { }
        PlaylistStore(Playlist playlist) { }

        void load(Context context, String filename) throws IOException { }
        void save(Context context, String filename) throws IOException { }
        boolean isCancelled() { return state == State.CANCELLED; }
    }

    static class PlaylistExpander {
        enum State { FINDING, EXPANDING, EXPANDED, CANCELLED }
        enum ExpandState { FIXED }

        volatile State state = State.FINDING;
        String name;
        ExpandState expandState;
        UpdateMode updateMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        String ownerClassName;
        String source;
        String rootPath;
        String filesPath;
        String baseUrl;

        PlaylistExpander(Context context) { }
        PlaylistExpander(String playlistId, int typeAsInt) { }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { }
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        Playlist build() { return new Playlist(); }
        void cancel() { state = State.CANCELLED; }
        boolean isCancelled() { return state == State.CANCELLED; }
    }
}
