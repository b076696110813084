package com.google.android.gms.ads;

// SKELETON: stand-in to be written (issue 8)
public abstract class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(int errorCode) { }
    public void onAdOpened() { }
    public void onAdClosed() { }
}
