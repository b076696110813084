/*
 * Runs on the task's background thread and returns the track's metadata as a StreamInfo. It
 * returns an empty StreamInfo when the asset cannot be read.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of a packaged sound through its asset file descriptor, which the task
 * closes when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the sound within the file that the descriptor points
            // into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileInfoTask.toStreamInfo(retriever);
        } catch (RuntimeException exception) {
            // setDataSource reports unreadable data with runtime exceptions, and these end in an
            // empty result.
            return StreamInfo.empty();
        } finally {
            FileInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException exception) {
                // nothing left to do with it
            }
        }
    }
}
