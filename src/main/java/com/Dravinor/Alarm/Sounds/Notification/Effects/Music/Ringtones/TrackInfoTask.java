/*
 * Subclasses fetch in doInBackground; onPostExecute passes the result, with null replaced by the
 * empty info, to the callback unless cancelled.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Background look-up of a track's info. The result goes to the {@link Callback} on the main thread;
 * a cancelled task reports nothing.
 *
 * @param <P> what the track is given as
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    /** Receives the info, {@link StreamInfo#empty()} when none was found. */
    interface Callback {
        void onTrackInfoComplete(StreamInfo info);
    }

    private Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if ((callback != null) && !isCancelled()) {
            callback.onTrackInfoComplete((info != null) ? info : StreamInfo.empty());
        }
        // Dropping the callback after delivery or cancel means it is called at most once and the
        // finished task keeps no reference to it.
        callback = null;
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
