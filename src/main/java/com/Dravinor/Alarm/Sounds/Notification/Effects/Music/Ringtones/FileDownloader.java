package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A long-running IntentService that can download at least one file and update
 * progress information.
 *
 * <br /><br />Since this is an IntentService, download requests are handled
 * one at a time.
 */
public class FileDownloader extends IntentService {
    /**
     * Action for a cancel download request.
     */
    public static final String ACTION_CANCEL =
            "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

    /**
     * Broadcast action after download has completed.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action when download starts.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action regular progress updates.
     */
    public static final String BROADCAST_PROGRESS =
            "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast action when download is cancelled.
     */
    public static final String BROADCAST_CANCELLED =
            "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast action when an error occurs.
     */
    public static final String BROADCAST_ERROR =
            "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

    /**
     * URI of the file to download.
     */
    public static final String EXTRA_FROM_URI = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";

    /**
     * Local destination of the file. If this is a directory, then we will use the same
     * filename as the original.
     */
    public static final String EXTRA_TO_PATH = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";

    /**
     * Value of accept header to send in the request.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";

    /**
     * List of unacceptable mime types. It needs to be a String ArrayListExtra.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Whether to overwrite the local file if it exists. If it is not in the
     * request, the file is overwritten. This is a Boolean.
     */
    public static final String EXTRA_OVERWRITE = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";

    /**
     * Timestamp of a request. A cancel request with a timestamp older than the
     * download being processed is ignored. This is a Long.
     */
    public static final String EXTRA_TIMESTAMP = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";

    /**
     * Long number of bytes the file is.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";

    /**
     * Long number of bytes downloaded. This should be used along with the
     * EXTRA_TOTAL_BYTES.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";

    /**
     * String message if an error occurred.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    LocalBroadcastManager broadcastManager;
    /**
     * Volatile, as is the listener's cancelled flag, because cancel requests set these from
     * onStartCommand while onHandleIntent and the download read them on the worker thread.
     */
    volatile ProgressListener listener;
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Passes progress from DownloadTask to broadcasts and carries the cancel flag back to it.
     */
    final class ProgressListener implements DownloadTask.DownloadCallback {
        private long downloadedBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Until setTotalBytes is called, totalBytes is 0 and the 2MB floor applies. 1024 * 2048 =
         * 2,097,152 bytes, so any file under about 41.9MB gets 2MB chunks. A 100MB file gets 5MB
         * chunks.
         */
        @Override
        public final int getChunkSize() {
            // return the larger of 2MB or 5%
            return Math.max((int)(0.05 * this.totalBytes), 1024 * 2048);
        }

        /**
         * Progress is not broadcast after cancellation, and the return value reports the cancel
         * state to DownloadTask.
         */
        @Override
        public final boolean publishProgress(long bytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, bytes, this.totalBytes,
                        this.originalIntent);
            }
            return this.cancelled;
        }

        private long totalBytes;
        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }

    /**
     * Returns null when the source or destination is null or the download throws IOException. When
     * overwrite is false and the file exists, the existing file is returned without downloading.
     */
    private File downloadFile(
            String sourceUri, String destPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File destFile = null;
        if (sourceUri != null && destPath != null) {
            // figure out destination
            destFile = new File(destPath);
            if (destFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(sourceUri, null, null);
                if (guessedFileName != null) {
                    destFile = new File(destFile, guessedFileName);
                } else {
                    // This is not an IOException, so the handler below does not catch it and no
                    // error broadcast is sent from here.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // if we shouldn't overwrite, just return here.
            if (!overwrite && destFile.exists()) {
                // The caller still sends BROADCAST_DOWNLOADED for this file, but
                // BROADCAST_DOWNLOADING is never sent.
                return destFile;
            }

            // lock WIFI so it does not shutdown while we are doing work. The lock is
            // not reference counted, so a single release() frees it.
            final WifiManager wifiManager = (WifiManager)getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // If acquire fails, the download continues without the lock. The isHeld
                        // check in the finally block then skips the release.
                        e.printStackTrace();
                    }
                }

                // download file
                broadcastDownloading(sourceUri, destFile.getAbsolutePath(), originalIntent);
                // Kept in a field so onDestroy and cancel requests can set its cancelled flag. It
                // gets its own copy of the request intent.
                listener = new ProgressListener(sourceUri, new Intent(originalIntent));
                DownloadTask.download(
                                sourceUri, destFile, acceptHeader, unacceptableMimeTypes, listener);
                return destFile;

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(sourceUri, e.getMessage(), originalIntent);
            } finally {
                // Make sure we always release the wi-fi lock.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return null;
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the progress values put below replace any
        // same-named keys the caller sent.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String destPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, destPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come without extras.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set, so the running download stops on its next progress callback and
        // onHandleIntent reports it as cancelled.
        this.cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes any cancel request match this download
        // regardless of age.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((this.sourceUri == null) || (destPath == null)) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File destFile = downloadFile(
                    this.sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
            // Cancellation is checked before the result, so a cancelled run reports CANCELLED even
            // when a file was returned. A null result with no cancel sends nothing here, because
            // any IOException was already broadcast as an error.
            if (this.cancelled) {
                broadcastCancelled(this.sourceUri, intent);
            } else if (destFile != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, this.sourceUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, destFile.getAbsolutePath());
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * This runs on the main thread as soon as an intent arrives, so a cancel takes effect during
     * the current download. Queued in onHandleIntent, it would wait until the download ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only when both timestamps are set and the cancel is older. For
                // example, a download at 1000 ignores a cancel at 900 but accepts 1000, 1500 or 0.
                boolean timestampValid = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A cancel with no URI stops whatever is running. Otherwise the URI must be
                // non-empty and match the current download.
                if (sourceUri == null
                        || sourceUri.length() > 0 && sourceUri.equals(this.sourceUri) && timestampValid) {
                    this.cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast names the download actually in progress, not the URI in the
                    // cancel request.
                    broadcastCancelled(this.sourceUri, intent);
                    this.stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
