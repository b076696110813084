/*
 * Reads a sound's embedded title through MediaMetadataRetriever on a background thread.
 * toStreamInfo and release are static and take the retriever as an argument, so other code can use
 * them too. Any runtime failure gives empty info, and the retriever is always released.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a sound given as a file path or a web address.
 */
class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path with a scheme separator goes to the overload for addresses, here with no
            // extra request headers. Anything else is opened as a local file path.
            if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return toStreamInfo(retriever);
        } catch (RuntimeException exception) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /** Info holding the retriever's embedded title, or {@link StreamInfo#empty()} without one. */
    static StreamInfo toStreamInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((title == null) || (title.trim().length() == 0)) {
            return StreamInfo.empty();
        }
        return new StreamInfo(0, 0, 0, 0, 0, 0, title.trim());
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors on release are swallowed, so the finally in doInBackground cannot replace the
        // result already being returned.
        try {
            retriever.release();
        } catch (IOException | RuntimeException exception) {
            // released as far as it goes
        }
    }
}
