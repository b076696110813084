/*
 * Integer constants naming the ad networks: 0 for none and 1 for AdMob.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Ids of the ad networks.
 */
final class AdNetworkIds {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdNetworkIds() {
    }
}
