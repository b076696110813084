package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner handler that never loads or shows anything.
 */
public final class NullBannerTwo extends BannerHelperBase {

	/**
	 * Uses network id AdNetworkIds.NONE and never loads or shows anything.
	 */
	@Override
	protected final int getBannerNetworkId() {
		return AdNetworkIds.NONE;
	}

	/**
	 * Returns false and leaves the container untouched.
	 */
	@Override
	public final boolean showBanner(Activity activity, ViewGroup container, int position) {
		return false;
	}

	/**
	 * Always disabled, so every banner call here returns false.
	 */
	@Override
	protected final boolean isBannerEnabled() {
		return false;
	}

	@Override
	protected final boolean loadBanner(Activity activity, View v) {
		return false;
	}
}
