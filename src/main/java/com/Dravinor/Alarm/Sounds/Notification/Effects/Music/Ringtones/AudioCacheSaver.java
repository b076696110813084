/*
 * Writes a cache to a file in the app's private files folder on the IntentService's worker thread,
 * then tells local receivers how it went. The loader and the updater also reach the files only
 * through writeCache and readCache. Both of those run under FILE_LOCK, so a load never reads a
 * file while it is being replaced.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered for a file (AudioCacheService.registerCache) to that file in the
 * app's files folder, and broadcasts SAVED, or CANCELLED when no cache is registered for it, or
 * ERROR, each with EXTRA_FILENAME. A registered cache that no service holds any more (its
 * statusListener was taken off by closeCache or onDestroy) is dropped from the registry once it
 * is saved; loading the file brings it back.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    // Cache files are read and written one at a time, by the loader, saver and updater alike.
    private static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundIfNeeded(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        // Stays CANCELLED when nothing is registered under the filename.
        String action = BROADCAST_CANCELLED;
        if (cache != null) {
            try {
                writeCache(this, filename, cache);
                action = BROADCAST_SAVED;
                // The cache is unregistered only after the write succeeded. An ERROR result
                // therefore leaves it registered, with its items still in memory.
                if (cache.statusListener == null) {
                    AudioCacheService.registerCache(filename, null);
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Started with startForegroundService, the service must show a notification on Android O and
     * later; it goes when the service stops. The channel is the one AudioCacheService creates.
     */
    static void startForegroundIfNeeded(android.app.Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each service passes its own notification id, so the saver's and the updater's
            // notifications stay separate. Below Android O, nothing is posted.
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .build());
        }
    }

    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // FILE_LOCK is taken first and the cache's own lock inside write second, so a file is
        // never read and written at the same time.
        synchronized (FILE_LOCK) {
            // getFileStreamPath throws IllegalArgumentException for a name that contains a path
            // separator.
            final File file = context.getFileStreamPath(filename);
            final File temp = new File(file.getPath() + ".tmp");
            // The data goes to a .tmp file beside the target and is then renamed over it. An
            // exception while writing therefore leaves the previous file in place.
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffer. It also runs when write throws, before the exception
                // propagates.
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Reads the file into the cache, keeping the cache's own items; false when there is no file.
     */
    static boolean readCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        synchronized (FILE_LOCK) {
            final File file = context.getFileStreamPath(filename);
            // A missing file is not an error; the loader reports it as FILE_NOT_FOUND.
            if (!file.exists()) {
                return false;
            }
            final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                cache.read(in);
            } finally {
                // The stream is closed whether read completes or throws, and read's IOException
                // then reaches the caller.
                in.close();
            }
            return true;
        }
    }
}
