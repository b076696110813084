package com.google.ads.mediation.admob;

/**
 * A plain stand-in for the ad SDK, which can't be had here. It serves no real ads; the class only
 * names the adapter whose network extras (such as "npa") a request carries.
 */
public final class AdMobAdapter {
}
