/*
 * Shares one interstitial chain across the app through static fields. The splash screen calls
 * preload, and the lifecycle callbacks keep currentActivity up to date. proceedToMainActivity
 * shows the ad only on the activity in the foreground.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The app-open step: the splash screen starts loading the app's interstitial, and before the main
 * activity opens, a loaded ad is shown first.
 */
final class AppOpenAdManager {
    /** The first of the app's interstitial networks, in order; null until the first preload. */
    static InterstitialHelperBase interstitial;
    /** The activity in the foreground that an ad may be shown on. */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private AppOpenAdManager() {
    }

    /**
     * Starts loading the interstitial through the networks in order: AdMob, then the three null
     * networks. Nothing is loaded while an ad is already waiting.
     */
    static void preload(Activity activity) {
        // The chain is built once, from the first caller's strings, and later calls reuse it.
        if (interstitial == null) {
            interstitial = InterstitialHelperBase.inOrder(
                    new AdMobInterstitial(activity.getString(R.string.admob_interstitial_ad_unit_id)),
                    new NullInterstitialOne(), new NullInterstitialTwo(), new NullInterstitialThree());
        }
        if (!interstitial.isAnyLoaded()) interstitial.load(activity);
    }

    /**
     * Shows a loaded interstitial on the activity and runs next once the ad is closed; runs next
     * at once when no ad is loaded or the activity is not the one in the foreground.
     */
    static void proceedToMainActivity(Activity activity, Runnable next) {
        // The activities are compared by identity. An activity that is no longer the last one
        // resumed skips the ad and continues at once.
        if (interstitial != null && activity == currentActivity.get() && interstitial.show(activity, next)) return;
        next.run();
    }

    static void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    static void onActivityDestroyed(Activity activity) {
        // Only the matching activity clears the reference, so a late destroy of an older screen
        // leaves a newer one in place.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }
}
