package com.google.android.gms.ads;

import android.content.Context;

// SKELETON: stand-in to be written (issue 8)
public final class InterstitialAd {
    public InterstitialAd(Context context) { }
    public void setAdUnitId(String adUnitId) { }
    public void setAdListener(AdListener listener) { }
    public void loadAd(AdRequest request) { }
    public boolean isLoading() { return false; }
    public boolean isLoaded() { return false; }
    public void show() { }
}
