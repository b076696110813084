package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

// SKELETON: to be filled in (issue 5)
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    interface Callback { void onTrackInfoComplete(StreamInfo info); }

    TrackInfoTask(Callback callback) { }
}
