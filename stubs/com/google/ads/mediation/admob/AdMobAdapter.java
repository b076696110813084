package com.google.ads.mediation.admob;

// SKELETON: stand-in to be written (issue 8)
public final class AdMobAdapter {
}
