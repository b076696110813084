package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

// SKELETON: to be filled in (issue 7)
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback { void onDeleteResult(boolean result); }

    FileDeleteTask(DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
