/*
 * Holds an ordered list of audio items with the current position, the shuffle and repeat modes and
 * the source fields they came from, and moves through them with next and previous.
 * PlaylistExpander turns parallel arrays of track files, titles, descriptions and types into a
 * Playlist, resolving relative file names against the base address and paths. PlaylistStore saves
 * a Playlist as JSON with a timestamp among the app's private files and loads it back. Both
 * helpers hold a state that another thread can set to CANCELLED, which makes their remaining steps
 * skip.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Playlist {
    /** Order of play: as listed, or by {@link #shuffleOrder}. */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /** What follows the last track, and what follows a track that ended. */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    enum UpdateMode { AUTOMATIC }
    /** Why {@link #next(AdvanceReason)} is called: the user asked, or the playing track ended. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Assets folder of the app's packaged sounds, the fixed playlist's {@link #audioFolder}. */
    static final String SOUNDS_FOLDER = "sounds";

    ArrayList<AudioItem> items = new ArrayList<>();
    /** Play order of the item indexes while shuffling; made by {@link #shuffle()}. */
    ArrayList<Integer> shuffleOrder;
    /** Index of the current item in {@link #items}, -1 for none. */
    int currentIndex = -1;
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

    /**
     * The playlist that the store has loaded, with every saved field.
     *
     * @param flags none are defined: the playlist manager passes 0
     */
    Playlist(PlaylistStore store, Context context, byte flags) {
        // The new playlist shares the loaded playlist's items and shuffleOrder lists instead of
        // copying them, so a change made through either one shows in both. playerState is not
        // taken and stays Stopped. The store must already hold a playlist, or reading saved
        // throws.
        Playlist saved = store.playlist;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        currentIndex = saved.currentIndex;
        name = saved.name;
        playlistId = saved.playlistId;
        ownerClassName = saved.ownerClassName;
        audioFolder = saved.audioFolder;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        updateMode = saved.updateMode;
        expandState = saved.expandState;
        typeAsInt = saved.typeAsInt;
        source = saved.source;
        rootPath = saved.rootPath;
        filesPath = saved.filesPath;
        baseUrl = saved.baseUrl;
    }

    /**
     * True when the sound screen's tracks (its track files and types arrays) hold a remote track
     * (a web address) that is no live stream: such a list can change, so the playlist manager
     * loads, expands and saves it. A list of packaged sounds is fixed and built directly.
     */
    static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // Both arrays are read by position, and a types array shorter than files gives null to
        // TrackType.parse through entry. The first remote track that is no live stream ends the
        // scan.
        String[] files = res.getStringArray(R.array.Audio462154_track_files);
        String[] types = res.getStringArray(R.array.Audio462154_track_types);
        for (int i = 0; i < files.length; i++) {
            AudioItem track = new AudioItem(files[i], null, null,
                    AudioItem.TrackType.parse(PlaylistExpander.entry(types, i)));
            if (track.isRemote() && !track.trackType.isLiveStream()) return true;
        }
        return false;
    }

    /** Nothing to prepare: playlists are compared field by field as they are. */
    static void prepare() { }

    /** A stable id for a playlist of that name, so a rebuilt list is {@link #isSame} as before. */
    static String idFromName(String name) {
        // nameUUIDFromBytes hashes the UTF-8 bytes of the name into a name-based UUID. The same
        // name always gives the same id, and a null name gives a null id.
        return (name == null) ? null : UUID.nameUUIDFromBytes(name.getBytes(Charset.forName("UTF-8"))).toString();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the item at index the current one; an invalid index leaves none current (-1). */
    void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(2) makes the last item current, and setCurrentIndex(3)
        // or setCurrentIndex(-5) sets the index to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, so a call with -1 is false even when no item is current.
        return (index != -1) && (index == currentIndex);
    }

    /** True when other is this playlist, or a copy or rebuild of it (same {@link #playlistId}). */
    boolean isSame(Playlist other) {
        if (other == null) return false;
        return (other == this) || ((playlistId != null) && playlistId.equals(other.playlistId));
    }

    boolean isValidIndex(int index) {
        return (items != null) && (index >= 0) && (index < items.size());
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Moves to the track that plays after the current one: the next in the list, or in
     * {@link #shuffleOrder} while shuffling; with no current track, to the first one.
     * When the current track ended ({@link AdvanceReason#TRACK_ENDED}) and the repeat mode is
     * {@link RepeatMode#ONE_TRACK}, the current track stays current, to be played again.
     * After the last track, {@link RepeatMode#ALL_TRACKS} wraps to the first one; the other modes
     * (for a manual next too) stay on the last track.
     *
     * @return true if there is a track to play now (the current index is valid), false at the end
     * of the list without repeat, or with no tracks.
     */
    boolean next(AdvanceReason reason) {
        int size = size();
        if (size == 0) return false;
        // Repeat one holds the track only when it ended by itself; a manual next still moves on.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = getPlayOrder();
        // Sequential with three items and current 1, the position is 2, so item 2 plays. With
        // current 2, position 3 is past the end: repeat all wraps to item 0, and any other mode
        // returns false with item 2 still current. Shuffled with order [2, 0, 1] and current 0,
        // the position is 2, so item 1 plays.
        int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) + 1 : 0;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track that plays before the current one (in the list, or in
     * {@link #shuffleOrder} while shuffling); with no current track, to the first one. Before
     * the first track, {@link RepeatMode#ALL_TRACKS} wraps to the last one; the other modes stay.
     *
     * @return true if the current index moved (or was set), false at the start of the list
     * without repeat all, or with no tracks.
     */
    boolean previous() {
        int size = size();
        if (size == 0) return false;
        ArrayList<Integer> order = getPlayOrder();
        // Sequential with three items and current 0, the position is -1: repeat all moves to item
        // 2, and any other mode returns false and keeps item 0. With no current track, position 0
        // picks the first item in play order.
        int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = size - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Makes a new random {@link #shuffleOrder} of all items. The current track comes first, so
     * that shuffled play goes on through all the others.
     */
    void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Boxing makes remove drop the element equal to currentIndex instead of the element at
            // that position. For example, shuffled [1, 2, 0] with current 2 becomes [2, 1, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    // the item indexes in the order of play; a shuffle order that no longer fits is made anew
    private ArrayList<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order is rebuilt only when its length differs from the item count, and the
            // rebuild also moves the current track to the front. An order of the same length is
            // reused as it is.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential play builds a fresh list of 0 to size-1 on each call and leaves shuffleOrder
        // as it was.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * A playlist kept as JSON in a file of the app's files folder, with the time it was saved.
     */
    static class PlaylistStore {
        enum State { FINDING, LOADING, LOADED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the loading thread and by
         * isCancelled.
         */
        volatile State state = State.FINDING;
        /** When the playlist was saved, in milliseconds since 1970. */
        long timestamp;
        /** The playlist to save, or the one loaded. */
        Playlist playlist;

        PlaylistStore() { }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its time from the file; a cancelled store stops between the steps.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or holds no playlist
         */
        void load(Context context, String filename) throws IOException {
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    // Checked after the file is opened. A cancelled store still closes the stream
                    // in the finally and returns without touching playlist or timestamp.
                    if (!advance(State.LOADING)) return;
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Parsing and reading the timestamp come before LOADED, so a bad file never
                // replaces the playlist already held. A file without a timestamp fails here with a
                // JSONException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                long savedAt = json.getLong("timestamp");
                // A cancel that lands during parsing leaves the state CANCELLED and the fields
                // unchanged. load then returns normally, and a caller can tell this case apart by
                // isCancelled.
                if (!advance(State.LOADED)) return;
                playlist = loaded;
                timestamp = savedAt;
            } catch (JSONException | IllegalArgumentException e) {
                advance(State.FAILED);
                throw new IOException("No playlist in " + filename, e);
            } catch (IOException e) {
                // A missing file arrives here as a FileNotFoundException from openFileInput and is
                // rethrown unchanged, after the same state change.
                advance(State.FAILED);
                throw e;
            }
        }

        /** Writes the playlist to the file with the time now. */
        void save(Context context, String filename) throws IOException {
            String text;
            try {
                // The timestamp changes before the text is built, so it changes even when the save
                // then fails.
                timestamp = System.currentTimeMillis();
                text = toJson(playlist).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        boolean isCancelled() { return state == State.CANCELLED; }

        // moves to the next state unless cancelled meanwhile
        private synchronized boolean advance(State next) {
            // Synchronized, so the cancel check and the state change happen as one step against
            // the other synchronized callers on this store.
            if (state == State.CANCELLED) return false;
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // Enum fields are written as their text and read back by constant name in
                // fromJson, so both methods must use the same keys.
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("publisher", item.publisher)
                        .put("trackType", item.trackType));
            }
            // put drops a key whose value is null, so a playlist with no shuffle order saves
            // without that key. typeAsInt, currentIndex and items are always written, and fromJson
            // requires them.
            return new JSONObject()
                    .put("name", p.name)
                    .put("playlistId", p.playlistId)
                    .put("ownerClassName", p.ownerClassName)
                    .put("audioFolder", p.audioFolder)
                    .put("shuffleMode", p.shuffleMode)
                    .put("repeatMode", p.repeatMode)
                    .put("updateMode", p.updateMode)
                    .put("expandState", p.expandState)
                    .put("typeAsInt", p.typeAsInt)
                    .put("source", p.source)
                    .put("rootPath", p.rootPath)
                    .put("filesPath", p.filesPath)
                    .put("baseUrl", p.baseUrl)
                    .put("currentIndex", p.currentIndex)
                    .put("shuffleOrder", (p.shuffleOrder != null) ? new JSONArray(p.shuffleOrder) : null)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.name = string(json, "name");
            p.playlistId = string(json, "playlistId");
            p.ownerClassName = string(json, "ownerClassName");
            p.audioFolder = string(json, "audioFolder");
            p.shuffleMode = value(ShuffleMode.class, json, "shuffleMode");
            p.repeatMode = value(RepeatMode.class, json, "repeatMode");
            p.updateMode = value(UpdateMode.class, json, "updateMode");
            p.expandState = value(PlaylistExpander.ExpandState.class, json, "expandState");
            p.typeAsInt = json.getInt("typeAsInt");
            p.source = string(json, "source");
            p.rootPath = string(json, "rootPath");
            p.filesPath = string(json, "filesPath");
            p.baseUrl = string(json, "baseUrl");
            p.currentIndex = json.getInt("currentIndex");
            // A missing shuffle order leaves shuffleOrder null, and getPlayOrder builds a new one
            // when shuffling.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Each item goes through the same constructor the expander uses. Album, artist and
            // publisher are set afterwards because the constructor takes none of them.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        value(AudioItem.TrackType.class, o, "trackType"));
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.publisher = string(o, "publisher");
                p.items.add(item);
            }
            return p;
        }

        // a string that was saved as null is left out of the JSON
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, JSONObject json, String key) throws JSONException {
            // An unknown constant name throws IllegalArgumentException, which load reports as an
            // IOException.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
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
        String playlistId;
        int typeAsInt;
        String audioFolder;
        // the tracks as four parallel arrays, one entry per track
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] types;

        /** An expander for the fixed playlist of the app's packaged sounds. */
        PlaylistExpander(Context context) {
            // Only the folder is set here. name and playlistId stay null, so build gets a null id
            // from idFromName unless those fields are filled first.
            audioFolder = SOUNDS_FOLDER;
        }

        /**
         * An expander for the saved or seeded playlist of that id and type; its source and paths
         * are set before {@link #expand} is called.
         */
        PlaylistExpander(String playlistId, int typeAsInt) {
            this.playlistId = playlistId;
            this.typeAsInt = typeAsInt;
        }

        /** Takes the tracks: file names (or addresses), titles, descriptions and track types. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Takes the tracks as {@link #setTracks} does, each file name that is neither a web
         * address nor an absolute path resolved against {@link #baseUrl}, {@link #rootPath} and
         * {@link #filesPath}. A cancelled expander takes none.
         *
         * @return this expander, to {@link #build()} the playlist
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before expanding returns at once with no tracks set, and build then gives
            // an empty playlist.
            if (!advance(State.EXPANDING)) return this;
            // With baseUrl "a/", rootPath "/b" and filesPath null, the folder is "a/b", and a file
            // "c.mp3" becomes "a/b/c.mp3". A file with a scheme separator or a leading slash is
            // kept as it is.
            String folder = join(join(baseUrl, rootPath), filesPath);
            String[] uris = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                boolean resolved = files[i].contains("://") || files[i].startsWith("/");
                uris[i] = resolved ? files[i] : join(folder, files[i]);
            }
            // A cancel that lands while the names are being resolved makes this advance fail, and
            // the resolved names are dropped.
            if (advance(State.EXPANDED)) {
                setTracks(uris, titles, descriptions, types);
            }
            return this;
        }

        // the two parts of a path or address joined by one slash; null or empty parts left out
        private static String join(String head, String tail) {
            // With no head, the tail is returned untouched, leading slashes included; when both
            // parts are null the result is an empty string.
            if ((head == null) || head.isEmpty()) return (tail == null) ? "" : tail;
            if ((tail == null) || tail.isEmpty()) return head;
            return head.replaceAll("/+$", "") + "/" + tail.replaceAll("^/+", "");
        }
        /**
         * Makes the playlist from this expander's fields. Without a playlistId, the id comes from
         * the name; while shuffling, the playlist gets a shuffle order.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = name;
            // A playlist rebuilt from the same name gets the same id, so isSame matches it with
            // the saved one.
            playlist.playlistId = (playlistId != null) ? playlistId : idFromName(name);
            playlist.ownerClassName = ownerClassName;
            playlist.audioFolder = audioFolder;
            playlist.expandState = expandState;
            // Modes left unset keep the Playlist defaults: automatic update, sequential play and
            // repeat off.
            if (updateMode != null) playlist.updateMode = updateMode;
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            playlist.typeAsInt = typeAsInt;
            playlist.source = source;
            playlist.rootPath = rootPath;
            playlist.filesPath = filesPath;
            playlist.baseUrl = baseUrl;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // There is one item per file; titles, descriptions or types arrays that are
                    // shorter give null for the missing entries.
                    playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.TrackType.parse(entry(types, i))));
                }
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the shuffle order is fully random, with no
                // track forced to the front.
                playlist.shuffle();
            }
            return playlist;
        }

        // the array's entry at index, null past its end
        private static String entry(String[] array, int index) {
            return ((array != null) && (index < array.length)) ? array[index] : null;
        }

        /**
         * Synchronized with advance, so a cancel lands either before a step starts, which blocks
         * that step, or after the step has finished.
         */
        synchronized void cancel() { state = State.CANCELLED; }

        boolean isCancelled() { return state == State.CANCELLED; }

        // moves to the next state unless cancelled meanwhile
        private synchronized boolean advance(State next) {
            if (state == State.CANCELLED) return false;
            state = next;
            return true;
        }
    }
}
