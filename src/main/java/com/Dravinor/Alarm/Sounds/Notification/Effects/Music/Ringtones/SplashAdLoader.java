package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: to be filled in (issue 8)
final class SplashAdLoader {
    static void loadContentAd(Activity activity, LinearLayout layout) { }
    static void reset() { }
}
