package com.google.android.gms.ads;

/**
 * A plain stand-in for the ad SDK, which can't be had here. It serves no real ads. The listener of
 * an {@link InterstitialAd}; an ad is closed by calling its listener's {@link #onAdClosed()}.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
