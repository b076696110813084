package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled in (issue 7)
interface AudioCache {
}
