package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be filled in (issue 7)
final class DownloadTask {
    interface DownloadCallback {
        int getChunkSize();
        boolean publishProgress(long bytes);
        void setTotalBytes(long bytes);
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException { }
}
