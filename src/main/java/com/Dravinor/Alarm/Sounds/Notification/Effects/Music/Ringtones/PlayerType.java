/*
 * Lists the ways the audio screen plays tracks; streaming is the only one.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the audio screen plays its tracks.
 */
enum PlayerType {
    STREAM
}
