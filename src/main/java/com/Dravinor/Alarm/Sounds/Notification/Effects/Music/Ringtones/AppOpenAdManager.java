package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;

// SKELETON: to be filled in (issue 8)
final class AppOpenAdManager {
    static void preload(Activity activity) { }
    static void proceedToMainActivity(Activity activity, Runnable next) { next.run(); }
    static void onActivityResumed(Activity activity) { }
    static void onActivityDestroyed(Activity activity) { }
}
