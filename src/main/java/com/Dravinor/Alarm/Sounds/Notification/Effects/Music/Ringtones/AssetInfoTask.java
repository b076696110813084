package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 5)
class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    AssetInfoTask(Callback callback) { super(callback); }

    @Override
    protected StreamInfo doInBackground(android.content.res.AssetFileDescriptor... params) { return StreamInfo.empty(); }
}
