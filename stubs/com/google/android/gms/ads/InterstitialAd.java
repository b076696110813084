package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A plain stand-in for the ad SDK, which can't be had here. It serves no real ads. The ad loads
 * when asked (its listener hears onAdLoaded from the main thread's queue), opens when shown
 * (onAdOpened), and is closed by calling its listener's onAdClosed. It keeps the request it was
 * given.
 */
public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private AdRequest request;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getAdListener() {
        return listener;
    }

    /** The request given to the last loadAd, or null. */
    public AdRequest getRequest() {
        return request;
    }

    /**
     * Always succeeds on the main looper's next turn and never calls onAdFailedToLoad, unlike the
     * real SDK, which fetches the ad over the network and can fail.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        loading = true;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Opens a loaded ad; it can be shown once. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdOpened();
    }
}
