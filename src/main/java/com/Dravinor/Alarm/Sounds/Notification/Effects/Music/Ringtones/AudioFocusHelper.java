package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

// SKELETON: to be filled in (issue 3)
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    boolean requestFocus(AudioFocusRequest request) { return false; }
    boolean requestFocus(int streamType) { return false; }
    boolean abandonFocus(AudioFocusRequest request) { return false; }
    boolean abandonFocus() { return false; }

    @Override
    public void onAudioFocusChange(int focusChange) { }
}
