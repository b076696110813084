/*
 * Stands in where no interstitial network is configured. It reports network AdNetworkIds.NONE, and
 * every method returns false, so it never counts as enabled or loaded.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;

/**
 * An interstitial handler that never loads or shows anything.
 */
public final class NullInterstitialOne extends InterstitialHelperBase {
	@Override
	protected final boolean loadInterstitial(Activity activity) {
		// Returns false, unlike AdMobInterstitial, which returns true even without a request.
		return false;
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean showInterstitial(Activity activity) {
		return false;
	}

	@Override
	protected final int getNetworkId() {
		return AdNetworkIds.NONE;
	}

	@Override
	protected final boolean isLoaded() {
		return false;
	}

	@Override
	protected final void destroy() {

	}
}
