/*
 * loadContentAd asks the content-ad networks once per reset and shows the layout as soon as one
 * fills it. The static requested flag ties the two methods together, so a screen calls reset() to
 * have the networks asked again.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Fills a screen's content-ad layout when a network supplies a content ad. No network of this app
 * does, so the layout stays empty and takes no room.
 */
final class SplashAdLoader {
    /** The networks that supply content ads, in order: none in this app. */
    private static final BannerHelperBase[] CONTENT_AD_NETWORKS = {};
    /** Set once the networks were asked; reset() lets the next call ask them again. */
    private static boolean requested;

    private SplashAdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout == null) return;
        if (!requested) {
            requested = true;
            for (BannerHelperBase network : CONTENT_AD_NETWORKS) {
                // The first network that fills the layout wins; the rest are not asked.
                if (network.showBanner(activity, layout, 0)) {
                    layout.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        // Reached when no network filled the layout or the networks were already asked; an empty
        // layout is hidden, one holding views keeps its visibility.
        if (layout.getChildCount() == 0) layout.setVisibility(View.GONE);
    }

    static void reset() {
        requested = false;
    }
}
