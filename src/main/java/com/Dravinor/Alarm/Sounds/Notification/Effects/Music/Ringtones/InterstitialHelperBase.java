package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

// SKELETON: to be filled in (issue 8)
abstract class InterstitialHelperBase {
    static Context activeContext;
    static boolean pausedForAd;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;

    static void registerAudioReceiver() { }
    static void unregisterAudioReceiver() { }

    void onInterstitialFailed() { }
    void onInterstitialClosed() { }

    public String getNetworkName() { return ""; }

    protected abstract boolean loadInterstitial(Activity activity);
    protected abstract boolean isEnabled();
    protected abstract boolean showInterstitial(Activity activity);
    protected abstract int getNetworkId();
    protected abstract boolean isLoaded();
    protected abstract void destroy();
}
