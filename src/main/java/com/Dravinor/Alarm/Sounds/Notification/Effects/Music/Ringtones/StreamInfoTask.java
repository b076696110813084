/*
 * doInBackground turns the stream's URL into the server's status-page URL and fetches it; read
 * caps and decodes the body, and parse maps its fields to a StreamInfo. A failure, a non-200
 * answer or a cancel before the body is read all end in the empty info, so the callback never sees
 * an exception.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast-style status page, /7.html, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, separated by commas. Any other answer, or none, gives {@link StreamInfo#empty()}.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLISECONDS = 10000;
    private static final int MAX_BYTES = 8192;

    StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            // SHOUTcast servers answer 7.html only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK) || isCancelled()) {
                return StreamInfo.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException exception) {
            // Also covers a missing parameter, a malformed URL and a connection that is not HTTP.
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** At most MAX_BYTES of the answer, as ISO-8859-1 text. */
    private String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int count;
            // Stops at MAX_BYTES, at end of input or once the task is cancelled, so a server that
            // keeps sending cannot hold the task.
            while ((length < MAX_BYTES) && !isCancelled() && ((count = in.read(buffer, length, MAX_BYTES - length)) != -1)) {
                length += count;
            }
            return new String(buffer, 0, length, "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** The status line of a 7.html page, or {@link StreamInfo#empty()} when it holds none. */
    static StreamInfo parse(String html) {
        // Tags are stripped and only the first six commas split, so a title with commas stays
        // whole: "12,1,40,500,35,128,A, B" gives 12 current, status 1, 40 peak, 500 max, 35
        // unique, 128 kbps and title "A, B".
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        // Fewer than seven fields, an empty page included, means there is no status line.
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            return new StreamInfo(
                Integer.parseInt(fields[1].trim()),     // stream status
                Integer.parseInt(fields[0].trim()),     // current listeners
                Integer.parseInt(fields[4].trim()),     // unique listeners
                Integer.parseInt(fields[2].trim()),     // peak listeners
                Integer.parseInt(fields[3].trim()),     // max listeners
                Integer.parseInt(fields[5].trim()),     // bitrate
                fields[6].trim());                      // song title
        } catch (NumberFormatException exception) {
            return StreamInfo.empty();
        }
    }
}
