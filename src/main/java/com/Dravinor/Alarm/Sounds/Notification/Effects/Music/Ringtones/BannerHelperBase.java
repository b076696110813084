/*
 * Contract for one banner ad network. A screen calls showBanner on each network in turn, with its
 * container and slot position, and stops at the first one that returns true; isBannerEnabled and
 * loadBanner belong to each network.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner ad networks. A screen offers its banner slot to the networks in order until
 * one shows a banner in it.
 */
abstract class BannerHelperBase {
    /** One of the AdNetworkIds. */
    protected abstract int getBannerNetworkId();

    /** Puts a banner into the container; false when this network shows none. */
    public abstract boolean showBanner(Activity activity, ViewGroup container, int position);

    protected abstract boolean isBannerEnabled();

    /** Loads a banner into the given view; false when this network loads none. */
    protected abstract boolean loadBanner(Activity activity, View v);
}
