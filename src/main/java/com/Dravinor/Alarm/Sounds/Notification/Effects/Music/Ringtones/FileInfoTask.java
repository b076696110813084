package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 5)
class FileInfoTask extends TrackInfoTask<String> {
    FileInfoTask(Callback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(String... params) { return StreamInfo.empty(); }
}
