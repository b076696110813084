/*
 * Runs on the IntentService's worker thread and goes to the foreground on Android O and later
 * through AudioCacheSaver's helper. It prefers the cache registered for the file, so a cache a
 * service still holds is updated in memory as well as on disk. Otherwise it first loads the file
 * into a fresh cache. Both steps go through AudioCacheSaver's locked readCache and writeCache.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED with
 * EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH marks the item downloaded (state
 * DOWNLOADED, the path's file name) in the cache registered for that file, or else in the file's
 * contents, and writes the file. It broadcasts SAVED, ERROR, or CANCELLED when a parameter is
 * missing, with the request's extras (so the autoplay ones come back to AudioCacheService).
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForegroundIfNeeded(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action is ignored, with no broadcast at all.
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_CANCELLED;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    // A false result (no file yet) leaves the fresh cache empty, and the write
                    // below creates the file.
                    AudioCacheSaver.readCache(this, filename, cache);
                }
                // Only the last name is stored, and getPath rebuilds the full path from
                // getDirectory. Example: a path ending in /audio/a.mp3 stores a.mp3.
                cache.setFilename(key, new File(path).getName());
                cache.setCached(key, true);
                // Set last, so a statusListener told of DOWNLOADED already finds the file name and
                // the flag set, and getUri gives the file.
                cache.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, cache);
                action = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        // Copies every extra of the request, whatever the outcome.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
