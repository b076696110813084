package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 3)
class AudioPlayer {
    enum PlayerCapability { SEEK_TO }

    boolean supports(PlayerCapability capability) { return false; }

    void seekTo(int position) { }
}
