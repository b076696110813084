package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: to be filled in (issue 8)
abstract class BannerHelperBase {
    protected abstract int getBannerNetworkId();
    public abstract boolean showBanner(Activity activity, ViewGroup container, int position);
    protected abstract boolean isBannerEnabled();
    protected abstract boolean loadBanner(Activity activity, View v);
}
