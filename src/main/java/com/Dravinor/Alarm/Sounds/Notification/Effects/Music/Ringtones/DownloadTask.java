/*
 * Copies a URL's body into a file on the calling thread. It rejects HTTP errors and unwanted
 * content types before the file is created, and passes on the length when it is known. It then
 * reads in chunks whose size the callback may change every round, writing each chunk and reporting
 * the running total.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file on the calling thread, reporting progress to a DownloadCallback.
 */
final class DownloadTask {
    interface DownloadCallback {
        /**
         * Bytes to read before the next progress report.
         */
        int getChunkSize();

        /**
         * Told the bytes written so far after each chunk; true stops the download.
         */
        boolean publishProgress(long bytes);

        /**
         * Told the length of the download, when the server gives it.
         */
        void setTotalBytes(long bytes);
    }

    private DownloadTask() {
    }

    /**
     * Throws IOException when the connection fails, the server answers with an HTTP error or with
     * one of the unacceptable MIME types (compared without parameters such as the charset), or
     * the file can't be written. A stopped download leaves the part written so far.
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        final URLConnection connection = new URL(uri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // Only HTTP connections have a status; other schemes go straight to the content
                // checks. Any code from 400 up ends the download before the output file is
                // created.
                final int code = http.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut and the case is folded, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The collection must therefore hold lower-case types without
                // parameters.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + uri);
                }
            }
            final long length = connection.getContentLength();
            if (length >= 0) {
                callback.setTotalBytes(length);
            }

            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                long total = 0;
                boolean stop = false;
                byte[] chunk = new byte[0];
                while (!stop) {
                    // The chunk size is read again every round and kept at least 1, so a callback
                    // that returns 0 still makes progress. The buffer is reallocated only when the
                    // size changes.
                    final int size = Math.max(callback.getChunkSize(), 1);
                    if (chunk.length != size) {
                        chunk = new byte[size];
                    }
                    int filled = 0;
                    int read = 0;
                    while (filled < chunk.length && (read = in.read(chunk, filled, chunk.length - filled)) >= 0) {
                        filled += read;
                    }
                    out.write(chunk, 0, filled);
                    total += filled;
                    // With a chunk size of 4096 and a 10000-byte body, the rounds report 4096,
                    // 8192 and 10000, and the last one ends because read hit -1. With an 8192-byte
                    // body, the third round reads nothing and reports 8192 a second time before
                    // stopping.
                    stop = callback.publishProgress(total) || read < 0;
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Runs on every exit, the early throws included, so the HTTP connection is always
            // released.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
