/*
 * Holds per-track download bookkeeping in insertion order: state, downloaded flag, file name and
 * value. It also stores that bookkeeping in a simple binary form. Every mutator adds the item when
 * it is missing, then calls trim. trim evicts from the front of the map until the size limit holds
 * and deletes the evicted files outside the lock. Listeners are read into locals and called
 * without the lock, so their code may call back into the cache.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items of the audio lists, keyed by the track's URI, with their files in one folder
 * of the app (see getDirectory). It keeps at most maxSize items: adding one more drops the oldest,
 * and a dropped item's file is deleted and reported to the DeleteListener. State changes are
 * reported to the statusListener. The methods are synchronized, because the loader, the saver and
 * the screen's CacheSyncTask use a cache from other threads.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A cache that keeps nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the downloaded files, below the app's external files folder (or its files folder
     * when there is no external storage).
     */
    private static final String AUDIO_FOLDER = "audio";

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Keeps insertion order. Putting an existing key again keeps its place, so "oldest" means
     * first added, not least recently changed.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Puts copies of the other cache's items into this one; an item under the same key is
     * replaced, since the other cache is the one that was in use.
     */
    void merge(AudioCacheMap other) {
        // The other cache is copied under its own lock, and that lock is released before this one
        // is taken. The two locks are therefore never held together.
        final List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // A replaced key keeps its old position in the eviction order.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Returns a copy, so callers can change it without touching the cache's own item outside
        // the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.State getState(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.State.NONE;
    }

    /**
     * Adds the item if needed; a change of state is told to the statusListener.
     */
    void setState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            final CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        // Runs before the listener, so a listener that reads the cache sees it already trimmed.
        // The change is still reported even when the item itself was just evicted.
        trim();
        // Read once, so a concurrent change of the field cannot slip in between the check and the
        // call.
        final StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Whether the item is flagged as downloaded.
     */
    synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    void setCached(String key, boolean cached) {
        synchronized (this) {
            item(key).downloaded = cached;
        }
        trim();
    }

    /**
     * The full path of the item's file, or "" when it has no file name.
     */
    synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return (item != null && item.filename.length() > 0)
                ? new File(getDirectory(), item.filename).getAbsolutePath()
                : "";
    }

    /**
     * The URI to play the item from: its file when it is downloaded, the key itself otherwise.
     */
    synchronized String getUri(String key) {
        final String path = getPath(key);
        // Example: an item with file name a.mp3 and the downloaded flag set gives a file URI for
        // getDirectory()/a.mp3. Without the flag or a file name, the key is returned unchanged.
        return (isCached(key) && path.length() > 0) ? Uri.fromFile(new File(path)).toString() : key;
    }

    /**
     * The folder of the downloaded files; "" without the app's context.
     */
    String getDirectory() {
        final Context context = AndromoApplication.getInstance();
        if (context == null) {
            return "";
        }
        // getExternalFilesDir returns null when external storage is not available, hence the
        // fallback to internal storage.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, AUDIO_FOLDER).getAbsolutePath();
    }

    void setValue(String key, int value) {
        synchronized (this) {
            item(key).value = value;
        }
        trim();
    }

    void setValue(String key, int value, CacheItem.State state) {
        // These are two separate locked steps. Another thread can see the new value before the new
        // state, and only setState notifies the listener.
        setValue(key, value);
        setState(key, state);
    }

    /**
     * A file name for the key: the last segment of its URI, made unique with the key's hash when
     * another item already uses that name.
     */
    synchronized String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Characters that are not allowed in file names on common file systems become "_". For
        // example, a last segment my:song?.mp3 becomes my_song_.mp3.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().filename)) {
                // Only the file names of other items are compared. Example: if another key's item
                // already has my_song_.mp3, the result is the hex of key.hashCode(), an
                // underscore, then my_song_.mp3.
                return Integer.toHexString(key.hashCode()) + "_" + name;
            }
        }
        return name;
    }

    void setFilename(String key, String filename) {
        synchronized (this) {
            // Null is stored as "", which getPath and trim treat as having no file.
            item(key).filename = (filename != null) ? filename : "";
        }
        trim();
    }

    /**
     * Writes every item: the count, then per item its key, state, flag, file name and value.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException, which is an IOException, for a string longer
        // than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filename);
            out.writeInt(item.value);
        }
    }

    /**
     * Reads what write wrote. An item already in this cache is newer than the file's and is kept.
     */
    void read(DataInputStream in) throws IOException {
        final int count = in.readInt();
        // The whole file is parsed into this local map before the lock is taken. An EOFException,
        // or an unknown state name from valueOf, therefore leaves this cache unchanged.
        final LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            final CacheItem item = new CacheItem();
            final String key = in.readUTF();
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filename = in.readUTF();
            item.value = in.readInt();
            loaded.put(key, item);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : loaded.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Loaded items go after the cache's own, so trim evicts the cache's own items
                    // first. Example: with maxSize 2, cache X and file items Y and Z give the
                    // order X, Y, Z, and X is dropped.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Copies the items, so merge can read them after this lock is released.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    // The item under the key, added if there is none. Called with the lock held.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest items beyond maxSize; the file of a dropped item is deleted and the
     * deleteListener is told. The listener is called without the lock held.
     */
    private void trim() {
        final List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // The iterator starts at the oldest item, and each step removes one item until the
            // size fits.
            while (items.size() > maxSize && iterator.hasNext()) {
                final Map.Entry<String, CacheItem> entry = iterator.next();
                final String filename = entry.getValue().filename;
                // An item without a file name is dropped with no delete and no report.
                if (filename.length() > 0) {
                    dropped.add(new String[] { entry.getKey(), new File(getDirectory(), filename).getAbsolutePath() });
                }
                iterator.remove();
            }
        }
        for (String[] item : dropped) {
            final File file = new File(item[1]);
            // The listener hears only of files that existed, and success is what File.delete
            // returned.
            if (file.exists()) {
                final boolean success = file.delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(item[0], item[1], success);
                }
            }
        }
    }
}
