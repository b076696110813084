/*
 * Handles each request on the IntentService's worker thread, one request at a time. It takes the
 * cache registered for the file, or a fresh one with the service's size limit. It fills that cache
 * through AudioCacheSaver.readCache under the shared file lock. The outcome goes out through the
 * local broadcast manager, so only receivers in this process get it.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's files folder) into the cache registered for it
 * (AudioCacheService.registerCache), registering a new one when there is none; items the cache
 * already has are kept. It broadcasts LOADED, FILE_NOT_FOUND or ERROR with EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE as it was asked: with that flag, AudioCacheService merges the loaded
 * cache into its own and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // Stays ERROR when the filename is missing or empty, or when reading throws.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            final boolean registered = cache != null;
            if (!registered) {
                // No delete listener is given, so trimming during the load deletes files without
                // reporting them.
                cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            try {
                if (AudioCacheSaver.readCache(this, filename, cache)) {
                    if (!registered) {
                        // Registered only after a successful read, so a missing or unreadable file
                        // leaves no empty cache behind.
                        AudioCacheService.registerCache(filename, cache);
                    }
                    action = BROADCAST_LOADED;
                } else {
                    action = BROADCAST_FILE_NOT_FOUND;
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException covers a filename with a path separator and a state
                // name the enum does not know. A registered cache is left as it was, because read
                // merges only after the whole file has been parsed.
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
