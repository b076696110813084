/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI and drives separate helper
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by starting them
 * with intents, then reacting to their local broadcasts. onStartCommand and the public methods
 * start work. The four inner receivers apply the results to the cache, re-broadcast them to
 * clients and count down active downloads until the foreground notification can be dropped. Save
 * and load requests pass only a filename, so the map itself travels through the static
 * cacheRegistry. The fields currentFilename, savingFilename and loadingFilename decide which
 * results apply, and lastChangeTime against lastSaveTime decides whether a save is due. onCreate
 * must register the receivers before any command arrives, and onDestroy removes them before the
 * final save.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Shared by the channel created in onCreate and by the builder in getNotificationBuilder, so
     * both must use the same id for the notification to appear on Android 8 and later.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Actions.
    public static final String ACTION_START             = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
    /**
     * onStartCommand matches these action strings with equals; an intent whose action matches none
     * of them does nothing and still returns START_NOT_STICKY.
     */
    public static final String ACTION_LOAD_CACHE        = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE        = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM          = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD          = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE            = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";

    // Extras (parameters).
    public static final String EXTRA_FROM_URI           = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    /**
     * The receivers below read these same keys back from the helper services' broadcasts, so
     * EXTRA_FROM_URI, EXTRA_TO_PATH and EXTRA_FILENAME name one item or file both on the way out
     * and on the way back.
     */
    public static final String EXTRA_TO_PATH            = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    public static final String EXTRA_STATUS             = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
    public static final String EXTRA_PROGRESS_BYTES     = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES        = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE      = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE               = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
    public static final String EXTRA_FILENAME           = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    /**
     * download() fills this with currentFilename, and FileDownloaderReceiver compares the value
     * carried back against currentFilename to tell downloads of the current cache file from
     * downloads of another one.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED    = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE          = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY           = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT    = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
    /**
     * When true on a loader broadcast, AudioCacheLoaderReceiver takes the merge path, and its
     * FILE_NOT_FOUND and ERROR handling changes as well.
     */
    public static final String EXTRA_MERGE_AND_DELETE   = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ACCEPT_HEADER      = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP          = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
    public static final String EXTRA_KEY                = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    public static final String EXTRA_PATH               = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";

    /**
     * download() always sends a list holding only text/html here.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";

    // Broadcasts
    public static final String BROADCAST_STATUS_CHANGE  = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING    = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED     = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED        = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED         = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED          = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
    /**
     * Used by three senders with different payloads: broadcastDeleteError puts the key in
     * EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE, broadcastError() sends an empty EXTRA_FILE,
     * and broadcastError(message) puts the text in EXTRA_FILE.
     */
    public static final String BROADCAST_ERROR          = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED      = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";

    // Other.
    public static final String CATEGORY_DEFAULT         = "android.intent.category.DEFAULT";

    /**
     * Passed as the first constructor argument to every AudioCacheMap built in this class and
     * exposed through getMaxCacheSize, so all maps here are created with the same value.
     */
    private static final int MAX_CACHE_SIZE             = 1024;

    /**
     * Assigned in onCreate; every receiver registration and every outgoing broadcast goes through
     * it, so all traffic stays inside this app's process.
     */
    LocalBroadcastManager           broadcastManager;
    /**
     * Name of the cache file treated as current, with an empty string meaning none. It is the
     * default target for SAVE_CACHE, LOAD_CACHE and saveIfChanged, and every download is tagged
     * with it.
     */
    String currentFilename = "";
    private NotificationManager     notificationManager;
    /**
     * Created on first use and then reused, so text set for one progress update stays until the
     * next call replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver  downloaderReceiver;

    /**
     * When non-empty, the save receiver starts a loader for this name once the running save ends,
     * and startLoader clears it whenever it starts a load for the same name.
     */
    private String                  pendingSaveFilename = "";
    /**
     * Holds the file currently being saved, or an empty string when idle. startSaver refuses a
     * second save of the same name, and the save receiver ignores broadcasts for any other name.
     */
    private String                  savingFilename;
    /**
     * Holds the file currently being loaded, with the same rules as savingFilename: duplicate
     * loads are refused and only matching broadcasts are acted on.
     */
    private String                  loadingFilename;
    /**
     * lastChangeTime is stamped on each status change, load and merge; lastSaveTime only when a
     * save succeeds. With a change at 1000 ms and the last save at 900 ms, hasChangedSinceSave is
     * true.
     */
    private long                    lastChangeTime;
    private long                    lastSaveTime;

    // Caches registered by filename.
    private static Map<String, AudioCacheMap> cacheRegistry;

    // Keys of the downloads started by this service, and the number of active downloads.
    private Set<String>             pendingDownloads;
    /**
     * pendingDownloads is null whenever it would be empty, and isPending treats null as empty.
     * activeDownloads goes up once per showForegroundNotification call and down once per finished
     * counted download; it is clamped at zero.
     */
    private int                     activeDownloads;

    /**
     * When set, it receives each status change after the local broadcast has gone out.
     */
    private StatusListener          externalStatusListener;

    // Broadcasts the result of deletions within the cache.
    private final AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. statusListener, declared below, would still be null here, which is why
     * onCreate attaches it.
     */
    AudioCacheMap                   cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

    // Intercept and broadcast status changes from within the cache.
    private final StatusListener    statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            // Also notify the external status listener, if any.
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before the receivers are registered below, and before any cache
        // listener can fire, because both paths use it without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the channel needed for the download notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8 on; IMPORTANCE_LOW with lights, vibration and
            // badge disabled keeps the repeated progress updates silent, and VISIBILITY_SECRET
            // hides them on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or empty cache with a new one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        }
        // Attached here rather than in the field initializer, because statusListener is declared
        // after cache and was still null when cache was created.
        cache.statusListener = statusListener;

        // Register local download receiver.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register local save receiver.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name means no save counts as running, so the first
                // startSaver call passes its duplicate check.
                savingFilename = "";
            }
        }

        // Register local loader receiver.
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Register local updater receiver.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; each branch only reads extras and calls one method of
        // this class, so the same work can also be reached through the bound interface.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Do nothing.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String selectedFilename = intent.getStringExtra(EXTRA_FILENAME);
            if (selectedFilename == null || selectedFilename.length() == 0) {
                // If no file specified, use the current file.
                if (currentFilename != null && currentFilename.length() > 0) {
                    selectedFilename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts; with it the save starts only when
            // lastChangeTime is later than lastSaveTime. If both are 5000, nothing is written.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                // A null or empty name, which remains when no filename extra is given and
                // currentFilename is empty, makes startSaver return without doing anything.
                saveCache(selectedFilename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String selectedFilename = intent.getStringExtra(EXTRA_FILENAME);

            // If no file specified, use the current cache filename.
            if (selectedFilename == null || selectedFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    selectedFilename = currentFilename;
                }
            }
            // This only starts reading. The loaded map becomes current only if the LOADED
            // broadcast names currentFilename, so loading any other name does not switch caches.
            startLoader(selectedFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result of download is dropped here; a request that is refused while
            // offline is not reported to the sender.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this instance, which lets clients in the
        // same process call the public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unregister download receiver.
        if (downloaderReceiver != null) {
            // Receivers are removed first so that no late broadcast from a helper can change
            // fields while the service is shutting down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister saver receiver.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename means a save of the current file that is still running does
            // not block the new save started by saveIfChanged below.
            savingFilename = "";
        }

        // Unregister loader receiver.
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Unregister updater receiver.
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If the cache has changed since the last save, write it.
        saveIfChanged();

        if (cache != null) {
            // The map may stay in the static registry after this instance is gone, so its
            // listeners are detached to stop it calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // --------------------------------
    // The actual implementation
    // --------------------------------

    // Save and load.

    final void saveCache(String selectedFile) {
        // Always saves the map currently held in cache, whatever file name it is written under.
        startSaver(selectedFile, cache);
    }

    private void startSaver(String selectedFile, AudioCacheMap audioCache) {
        // Returns when the name is empty, when there is no map, or when a save of the same name is
        // already running. Two back-to-back saves of "a" start one saver; the second starts only
        // after SAVED, CANCELLED or ERROR for "a" clears savingFilename.
        if (selectedFile == null || selectedFile.length() == 0
                || audioCache == null
                || selectedFile.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register the cache to be used when the file is saved.
        registerCache(selectedFile, audioCache);

        intent.putExtra(EXTRA_FILENAME, selectedFile);
        savingFilename = selectedFile;
        // On Android 8 and later a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switches the current cache to the one for selectedFile. With nothing registered, a fresh
     * empty map becomes current and its contents arrive later through a load. With a registered
     * map, that map takes over both listeners and, if startLoading is set, first absorbs the
     * previous in-memory map. currentFilename is updated in both cases.
     */
    final void selectCache(String selectedFile, boolean startLoading) {
        AudioCacheMap registeredCache = getRegisteredCache(selectedFile);
        if (registeredCache == null) {
            // The previous map is dropped from the cache field without merging in this branch; it
            // stays reachable only if it is registered under some other name.
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

            // Hook up the status listener.
            cache.statusListener = statusListener;

            // Register the new cache.
            registerCache(selectedFile, cache);

            // Start loading the cache from file.
            startLoader(selectedFile);
        } else {
            registeredCache.deleteListener = deleteListener;

            // Attach the listener that will receive notifications for this cache.
            registeredCache.statusListener = statusListener;

            // Merge the current cache contents into the selected cache.
            if (startLoading && cache != null && registeredCache != cache) {
                // The previously current map is folded into the selected one before the swap, so
                // items added before the load finished are not lost.
                registeredCache.merge(cache);
            }

            cache = registeredCache;
        }

        currentFilename = selectedFile;
    }

    /**
     * Refuses empty names and a second load of the name already loading; the loader is started as
     * an ordinary service, unlike the saver.
     */
    final void startLoader(String selectedFile) {
        if (selectedFile == null || selectedFile.length() == 0
                || selectedFile.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, selectedFile);
        loadingFilename = selectedFile;
        startService(intent);

        // A deferred load for this name has now started, so clearing it keeps the save receiver
        // from starting it a second time.
        if (selectedFile.equals(pendingSaveFilename)) {
            pendingSaveFilename = "";
        }
    }

    /**
     * A null map removes the entry for the name, and empty or null names are ignored. Entries
     * replace earlier ones under the same name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) {
            return;
        }
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any cache has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null)
                ? cacheRegistry.get(filename)
                : null;
    }

    /**
     * Exposes the capacity passed to every AudioCacheMap built here.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Reads the flag "notfound_" plus the filename from the private preferences file named
     * AudioCacheService; it is false when the flag was never written or the name is empty.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the same flag that isNotFound reads; apply() writes it in the background. No method in
     * this class sets it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves under currentFilename, so after closeCache, when the name is empty, startSaver returns
     * and nothing is written.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Start a new saver on the current cache.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Receiver for local download broadcasts.

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the downloader's five broadcasts. Each one is applied to the current cache
            // only when it belongs to the current file or its key is already in that map, and the
            // last three also decide whether the foreground notification can go.
            final String action = intent.getAction();

            // Whether the broadcast belongs to the current cache file.
            final String broadcastFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrentFile;
            // True when the download was tagged with the name that is current now. A download
            // started with no current file, while still none is current, also matches because both
            // names are empty.
            isCurrentFile = (broadcastFilename != null && broadcastFilename.equals(currentFilename));

            if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads belonging to other cache files are ignored here unless the current
                    // map happens to hold the same key.
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // download() normally added the key already; the set ignores duplicates,
                        // and this also covers downloads announced without passing through
                        // download().
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark the item as downloaded.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Start autoplaying if needed.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // send() starts whatever the requesting client packed into this
                            // PendingIntent; CanceledException means its creator cancelled it, and
                            // the download still completes normally.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException error) {
                                    // Ignored.
                                }
                            }
                        }

                        // Only downloads of the current file or started here are counted.
                        final boolean reducePendingCount = isCurrentFile || isPending(fromUri);

                        // Remove the download from the pending list.
                        if (pendingDownloads != null) {
                            // Runs after reducePendingCount has been computed, because once the
                            // key is removed isPending returns false and the counter would not
                            // drop for a download of another file.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // All downloads always broadcast a "downloaded" event.
                        broadcastDownloaded(fromUri, toPath);

                        // Stop the foreground notification once no downloads remain.
                        if (reducePendingCount) {
                            // With two downloads running, the first completion leaves 1 and the
                            // notification stays; the second reaches 0, saves any changes and
                            // removes the notification. The clamp keeps counted broadcasts for
                            // downloads that never raised the counter from pushing it below zero.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save is requested before leaving the foreground state, while
                                // the service is still marked as doing work.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For another cache file, ask the updater to record the download.
                    if (!isCurrentFile) {
                        // Runs whether or not the block above applied, so a download tagged with
                        // another cache file is always handed to AudioCacheUpdater to be recorded
                        // in that file.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (broadcastFilename != null && !broadcastFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent = new Intent(
                                    "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            // Copy the extras that were passed with the download broadcast.
                            if (intent != null) {
                                // The original extras are copied first, so the explicit puts below
                                // override any values with the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // Set the cache filename, key and path.
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, broadcastFilename);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Show only the file name of the target path.
                        String toFile = "";
                        if (toPath != null) {
                            // Only the name after the last slash is shown, with a backslash as
                            // fallback: "/x/y/a.mp3" gives "a.mp3", and a path with neither gives
                            // the whole path.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            toFile = (slash >= 0) ? toPath.substring(slash + 1) : toPath;
                        }
                        // Progress extras default to 0 when missing, and both long values are cast
                        // to int before being passed to the builder.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress(
                                        (int)totalBytes,
                                        (int)progressBytes,
                                        false
                                )
                                .build();

                        // Uses the same id as startForeground, so the running foreground
                        // notification is updated in place instead of a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        // Only the state changes here; unlike a completed download, a cancellation
                        // sends no client broadcast of its own, apart from the status change.
                        cache.setState(fromUri, CacheItem.State.CANCELLED);
                    }

                    // A download started here ends here even when the current file lacks its key.
                    // Only downloads of the current file or started here are counted.
                    final boolean reducePendingCount = isCurrentFile || isPending(fromUri);

                    // Remove the download from the pending list.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Stop the foreground notification once no downloads remain.
                    if (reducePendingCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        // The item is marked ERROR before the broadcast, so a client that reacts
                        // to the error already sees the new state.
                        cache.setState(fromUri, CacheItem.State.ERROR);

                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The message travels in EXTRA_FILE, because this overload puts its
                            // argument there.
                            broadcastError(errorMessage);
                        } else {
                            // Otherwise send an empty error.
                            broadcastError();
                        }
                    }

                    // A download started here ends here even when the current file lacks its key.
                    // Only downloads of the current file or started here are counted.
                    final boolean reducePendingCount = isCurrentFile || isPending(fromUri);

                    // Remove the download from the pending list.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Stop the foreground notification once no downloads remain.
                    if (reducePendingCount) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Receiver for local save broadcasts.

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three results are acted on only for the name in savingFilename; each clears it
            // and then starts any deferred load. Only SAVED updates lastSaveTime, so after a
            // cancelled or failed save the changes still count as unsaved.
            final String action = intent.getAction();
            if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // With a change at 1000 ms and this SAVED at 1500 ms, hasChangedSinceSave
                    // stays false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        startLoader(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        startLoader(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
                        startLoader(pendingSaveFilename);
                        pendingSaveFilename = "";
                    }
                }
            }
        }
    }

    // Receiver for local load broadcasts.

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED either merges another file into the current cache or makes the loaded map
            // current; the other three actions clear loadingFilename and report to clients, except
            // where the merge flag applies.
            final String action = intent.getAction();
            if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    return;
                }
                boolean merged = false;
                // The merge path treats the loaded file as a separate cache to fold into the
                // current one, so it needs a name different from currentFilename and a map
                // registered under that name.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFilename)) {
                        // Merge the current cache into the loaded cache and make it current.
                        final AudioCacheMap newCache = getRegisteredCache(filename);
                        // Without a registered map for the loaded name, nothing is merged, deleted
                        // or broadcast, and merged stays false.
                        if (newCache != null) {
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cache && cache != null) {
                                    // The current map is merged into the loaded one, which then
                                    // becomes current and is registered under currentFilename.
                                    // With current "main" and loaded "old", the combined map ends
                                    // up under "main" and "old" is removed from the registry
                                    // below.
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                registerCache(currentFilename, cache);
                            }

                            // Delete the merged data file.
                            final File oldFile = getFileStreamPath(filename);
                            final String oldPath = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteResult(boolean result) {
                                            }
                                        });
                                fileDeleteTask.execute(oldPath);
                            }

                            // Stored persistently, so isNotFound reports this name from now on.
                            markNotFound(AudioCacheService.this, filename);

                            // Drop the merged cache from the registry.
                            if (filename != null && filename.length() > 0) {
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }

                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping the change time makes the next saveIfChanged write the combined
                        // map under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Select the loaded cache if it is the current one.
                    if (filename.equals(currentFilename)) {
                        // Finds the map registered under this name and, if it differs from the
                        // in-memory map, merges the in-memory entries into it before switching to
                        // it.
                        selectCache(filename, true);

                        if (filename.equals(pendingSaveFilename)) {
                            pendingSaveFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectCache, so its fallback startLoader for the same
                        // name would stop at the duplicate check instead of loading again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge the missing file is only recorded through markNotFound; no error is
                // broadcast and loadingFilename is left alone.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Mark the merge operation as done.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge operations are not reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater results for downloads recorded in another cache file; only
            // keys still pending here change the counter.
            final String action = intent.getAction();
            if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    // No key was given.
                    return;
                }
                final String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // Autoplay fires on the updater's SAVED broadcast, so for downloads of other cache
                // files playback begins once the result has been recorded.
                if (autoplay) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException error) {
                            // Ignored.
                        }
                    }
                }

                // If the key was also in the current map, the DOWNLOADED handler has already
                // removed it and counted it down, so this takes the else branch and only
                // broadcasts; otherwise the download is counted down here.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Clients get a DOWNLOADED broadcast on both branches.
                    broadcastDownloaded(key, path);

                    // Stop the foreground notification once no downloads remain.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Stop the foreground notification once no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Stop the foreground notification once no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Notification with progress bar.

    private void showForegroundNotification(Notification notification) {
        // This is a new download request; increase the active download count.
        activeDownloads++;

        // Each call raises the count, and startForeground with the same id as the progress updates
        // replaces any earlier download notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once with the fixed title, icon and flags; callers change only the content
            // text and progress before building.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    // ------------------------------------------------------
    // Pending downloads.
    // ------------------------------------------------------

    // Remembers a download started by this service.
    private void addPending(String key) {
        // The set is created on first use and set back to null by the receivers when it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // A null key, or no set at all, gives false.
        return (pendingDownloads != null)
                ? key != null && pendingDownloads.contains(key)
                : false;
    }

    // -------------------------------------
    //  Public interfaces.
    // -------------------------------------

    public final boolean queueDownload(String key) {
        // Queues a plain download: no overwrite, no autoplay.
        return download(key, false, false, null);
    }

    public final String getDirectory() {
        // Returns an empty string when no cache is held, as after onDestroy.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final void setItemValue(String key, int value) {
        if (cache != null) {
            // Like the other item methods below, this does nothing when no cache is held.
            cache.setValue(key, value);
        }
    }

    public final void setItemValue(String key, int value, CacheItem.State status) {
        if (cache != null) {
            cache.setValue(key, value, status);
        }
    }

    public final void setItemState(String key, CacheItem.State status) {
        if (cache != null) {
            cache.setState(key, status);
        }
    }

    public final void setItemMerged(String key, boolean merged) {
        if (cache != null) {
            // Forwards to the map's setCached with the given flag.
            cache.setCached(key, merged);
        }
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Returns CacheItem.empty() instead of null when no cache is held.
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getItemUri(String key) {
        if (cache != null) {
            return cache.getUri(key);
        }
        return "";
    }

    public final boolean deleteItem(final String key) {
        // Returns false for a missing cache, an empty key, no connection or an item not marked
        // cached. An item with an empty path returns true without any change.
        if (cache == null || key == null || key.length() == 0
                || !ConnectivityChecker.isConnected() || !cache.isCached(key)) {
            return false;
        }

        final String localPath = cache.getPath(key);
        if (localPath != null && localPath.length() > 0) {
            final File file = new File(localPath);
            if (file.exists()) {
                // The delete runs in the background; its callback later marks the item uncached
                // and READY and broadcasts the result.
                FileDeleteTask fileDeleteTask = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                // This runs when the background delete finishes and uses whichever
                                // cache is current at that time; after onDestroy there is none.
                                if (result) {
                                    // The callback reads the cache field when it runs, so it acts
                                    // on whichever map is current then, or on none.
                                    if (cache != null) {
                                        cache.setCached(key, false);
                                        cache.setState(key, CacheItem.State.READY);
                                    }
                                    broadcastDeleted(key, localPath);
                                } else {
                                    broadcastDeleteError(key, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }

                        });
                fileDeleteTask.execute(localPath);
            } else {
                // The file is already gone; reset the item.
                cache.setCached(key, false);
                cache.setState(key, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * Returns true when the download is already pending, already present, or newly started; it
     * returns false for a missing cache, an empty URI or no connection.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If the item is already being downloaded, do nothing.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() == 0) {
            // Error.
            return false;
        }

        // If it has already been downloaded, broadcast and call it done.
        if (!overwrite && cache.isCached(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                cache.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Only when online can we queue downloads. Bail out if not connected.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        cache.setState(fromUri, CacheItem.State.QUEUED);

        // Make sure that the audio directory exists.
        final File folder = new File(cache.getDirectory());
        // The result of mkdirs is ignored; an existing directory is fine.
        folder.mkdirs();

        final String filename = cache.createFilename(fromUri);
        // The generated name is stored before getPath is called below, because getPath builds the
        // target path from it.
        cache.setFilename(fromUri, filename);

        // Start downloading the file in the background.
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));

        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader echoes this tag back, and FileDownloaderReceiver compares it with
        // currentFilename to set isCurrentFile.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, overwrite);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        // The foreground notification and counter go up before the downloader starts, so the
        // countdown on completion never runs ahead of this increment.
        showForegroundNotification(
                getNotificationBuilder().setContentText("").build()
        );
        startService(intent);

        // Added after startService; the DOWNLOADING broadcast adds the same key again, which the
        // set ignores.
        addPending(fromUri);

        return true;
    }

    // -------------------------------------
    //  Broadcasts.
    // -------------------------------------

    void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the download receiver and by both branches of the updater's SAVED handling.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other error senders, this one puts the key in EXTRA_FILE and the text in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastDeleteError(String fromUri, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for failed saves and loads, and for download errors without a message; EXTRA_FILE is an
     * empty string.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    // The message is sent in the file extra.
    void broadcastError(String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; clients see only the filename.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops treating the file as the current one. Its registered cache stays for the save that
     * may be running; with the listeners taken off (as onDestroy does), AudioCacheSaver drops it
     * from the registry once it is saved.
     */
    final void closeCache(String filename) {
        // Only the current file can be closed; any other name is ignored.
        if (filename == null || filename.length() == 0 || !filename.equals(currentFilename)) {
            return;
        }
        final AudioCacheMap closed = getRegisteredCache(filename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteListener = null;
        }
        // With no current file, saveIfChanged writes nothing, and new downloads are tagged with an
        // empty name.
        currentFilename = "";
    }

    /**
     * The full path of a cached audio file, given its name, in the cache's directory.
     */
    final String getCacheFilePath(String filename) {
        // With no cache held, getDirectory gives an empty string, and File then resolves the name
        // against the system default parent instead of a cache folder.
        return new File(getDirectory(), filename).getAbsolutePath();
    }
}
