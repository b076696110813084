/*
 * Chains interstitial ad networks and falls back between them. inOrder links each network to the
 * next and to the first. load walks the chain until a network starts a load, and a later
 * onInterstitialFailed carries on the walk with the stored activity. show uses the first network
 * that has an ad ready, and onInterstitialClosed runs the caller's follow-up, then reloads from
 * the first network. Static fields and a local broadcast receiver hold the sound paused for the
 * ad.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Base of the interstitial ad networks. The networks are linked in order: a load starts at the
 * first one that is switched on and moves on to the next when a network fails; once a shown ad is
 * closed, the next ad is loaded from the first network again.
 *
 * The static part keeps the sound that was paused while an ad is shown, so that it can play on
 * once the ad is closed.
 */
abstract class InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBase";
    static final String ACTION_AUDIO_PAUSED = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.audio.broadcast.PAUSED";
    static final String EXTRA_AUDIO_ITEM = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_ITEM";

    /** The activity an ad is shown on, while audio may be paused for it. */
    static Context activeContext;
    /** Set while an ad is shown and its PAUSED broadcast is awaited. */
    static boolean pausedForAd;
    /** Whether the audio service took the pause request. */
    static boolean audioServiceExists;
    /** The sound that was paused for the ad, to play on once it is closed. */
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;

    /** Keeps the item of the PAUSED broadcast that follows the pause request for an ad. */
    private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no ad is shown are ignored. An intent without an item
            // sets the field to null and clears any earlier item.
            if (pausedForAd) {
                pausedAudioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            }
        }
    };

    /** The network tried when this one is switched off or fails; null for the last one. */
    InterstitialHelperBase nextNetwork;
    /** The network that a chain of loads starts at. */
    InterstitialHelperBase firstNetwork = this;
    /** Run once the ad this network showed is closed. */
    private Runnable afterClose;
    /**
     * Starts empty, so onInterstitialFailed and onInterstitialClosed do nothing before the first
     * load. The reference is weak, so the chain does not keep a finished activity in memory.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    static void registerAudioReceiver() {
        broadcastManager.registerReceiver(audioReceiver, new IntentFilter(ACTION_AUDIO_PAUSED));
    }

    static void unregisterAudioReceiver() {
        broadcastManager.unregisterReceiver(audioReceiver);
    }

    /** Links the networks in the given order and returns the first one. */
    static InterstitialHelperBase inOrder(InterstitialHelperBase... networks) {
        // For inOrder(a, b, c), a's next is b, b's next is c and c's next is null, and all three
        // have a as firstNetwork. At least one network must be given, because networks[0] is read
        // even when the loop does not run.
        for (int i = 0; i < networks.length; i++) {
            networks[i].firstNetwork = networks[0];
            networks[i].nextNetwork = (i + 1 < networks.length) ? networks[i + 1] : null;
        }
        return networks[0];
    }

    /**
     * Loads an ad with this network, or with the next one when this one is switched off or
     * starts no load.
     */
    final void load(Activity activity) {
        // Every network the walk passes records the activity, so whichever one starts the load can
        // later hand the activity to the next network if the load fails.
        activityRef = new WeakReference<>(activity);
        // A switched-off network is never asked to load. A true result only means that a load
        // started; a failure arrives later through onInterstitialFailed.
        if (isEnabled() && loadInterstitial(activity)) return;
        if (nextNetwork != null) nextNetwork.load(activity);
    }

    /** Whether a network of this chain, from this one on, holds a loaded ad and is switched on. */
    final boolean isAnyLoaded() {
        for (InterstitialHelperBase n = this; n != null; n = n.nextNetwork) {
            if (n.isEnabled() && n.isLoaded()) return true;
        }
        return false;
    }

    /**
     * Shows the ad of the first network, from this one on, that has one to show; afterClose runs
     * once it is closed. False when none was shown (afterClose is not run).
     */
    final boolean show(Activity activity, Runnable afterClose) {
        for (InterstitialHelperBase n = this; n != null; n = n.nextNetwork) {
            if (n.showInterstitial(activity)) {
                // The follow-up is stored on the network that showed the ad, so only that
                // network's close callback runs it.
                n.afterClose = afterClose;
                return true;
            }
        }
        return false;
    }

    /** The load of this network failed: moves on to the next network. */
    void onInterstitialFailed() {
        Log.d(TAG, getNetworkName() + ": no ad, trying the next network");
        Activity activity = activityRef.get();
        if (nextNetwork != null && activity != null) nextNetwork.load(activity);
    }

    /** The ad of this network was closed: runs what waited for it and loads the next ad. */
    void onInterstitialClosed() {
        Runnable r = afterClose;
        // Cleared before it runs, so a repeated close callback cannot run the follow-up twice.
        afterClose = null;
        if (r != null) r.run();
        Activity activity = activityRef.get();
        // Reloads from the start of the chain, not from this network, so the first network gets
        // the next chance. Nothing reloads once the activity is gone.
        if (activity != null) firstNetwork.load(activity);
    }

    /** The name under which AdNetworkSettings switches this network. */
    public String getNetworkName() {
        return "none";
    }

    /** Starts loading an ad; false when this network starts none. */
    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean isEnabled();

    /** Shows the loaded ad; false when there is none to show. */
    protected abstract boolean showInterstitial(Activity activity);

    /** One of the AdNetworkIds. */
    protected abstract int getNetworkId();

    protected abstract boolean isLoaded();

    /** Drops the network's ad. */
    protected abstract void destroy();
}
