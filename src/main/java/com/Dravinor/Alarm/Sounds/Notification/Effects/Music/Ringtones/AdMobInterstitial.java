/*
 * Loads and shows AdMob interstitial ads for one ad unit, and pauses the app's audio service while
 * an ad is on screen. loadInterstitial builds a request with test devices and, without
 * personalized-ads consent, the npa extra, then creates a fresh InterstitialAd with the listener
 * below. showInterstitial shows it only once it has loaded. The pause and resume state lives in
 * static fields of InterstitialHelperBase: activeContext, pausedForAd, audioServiceExists and
 * pausedAudioItem. showInterstitial sets them and the listener's onAdClosed reads and clears them.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interstitial handler backed by AdMob. Pauses playing audio while the ad is shown
 * and resumes it once the ad is closed.
 */
public final class AdMobInterstitial extends InterstitialHelperBase {
	/**
	 * The current ad. It is null before the first load, and again after a failed load, a close or
	 * destroy.
	 */
	InterstitialAd interstitial;
	/**
	 * Passed to every InterstitialAd that loadInterstitial creates.
	 */
	String adUnitId;

	public AdMobInterstitial(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Adds each id in list to the builder and returns that same builder. A null builder or an
	 * empty list is returned unchanged; a null list with a non-null builder throws
	 * NullPointerException.
	 */
	private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequestBuilder, List<String> list) {
		if (adRequestBuilder == null || list.isEmpty())
			return adRequestBuilder;
		for (int i = 0; i < list.size(); i++)
			adRequestBuilder.addTestDevice(list.get(i));

		return adRequestBuilder;
	}

	@Override
	public final String getNetworkName() {
		return "admob";
	}

	@Override
	protected final boolean loadInterstitial(Activity activity) {
		// Returns true even when no request is made, here for a null activity and on the next line
		// for a disabled network.
		if (activity == null) return true;
		if (!isEnabled()) return true;
		// A new ad is built unless one is still loading, so an ad that has already loaded is
		// replaced too.
		if (interstitial == null || !interstitial.isLoading()) {
			AdRequest.Builder builder;
			// Casts the application context, so an application of any other class throws
			// ClassCastException here.
			boolean personalizedAdsConsent = ((AndromoApplication) activity.getApplicationContext()).personalizedAdsConsent;

			builder = addTestDevices(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB"), Arrays.asList(new String[]{
			    "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"
			}));
			if (!"".isEmpty()) {
				List list = new ArrayList<>();
				if (!"".isEmpty())
					list = Arrays.asList("".split("\\s*,\\s*"));
				builder = addTestDevices(builder, list);
			}
			// without consent only non-personalized ads are requested
			if (!personalizedAdsConsent) {
				Bundle bundle = new Bundle();
				bundle.putString("npa", "1");
				builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
			}
			AdRequest adrequest = builder.build();
			// Uses the application context rather than the activity.
			interstitial = new InterstitialAd(activity.getApplicationContext());
			interstitial.setAdUnitId(adUnitId);
			interstitial.setAdListener(new InterstitialAdListener());
			interstitial.loadAd(adrequest);
		}
		return true;
	}

	@Override
	protected final boolean isEnabled() {
			// Reads the "admob" entry of the shared settings map.
			Boolean enabled = AdNetworkSettings.getInstance().enabledNetworks.get("admob");
			// networks without an entry count as enabled
			if (enabled == null) return true;
			return enabled.booleanValue();
		}

		@Override
		protected final boolean showInterstitial(Activity activity) {
			if (!isEnabled()) return false;

			// Returns false without side effects when no ad has finished loading.
			if (interstitial != null && interstitial.isLoaded()) {
				broadcastManager = LocalBroadcastManager.getInstance(activity);
				activeContext = activity;
				registerAudioReceiver();
				pausedForAd = true;
				Intent intent = new Intent("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
				// startService returns null when no matching service is found. In that case the
				// pause state is reset and the receiver is removed, but the ad is still shown.
				audioServiceExists = activity.startService(intent) != null;
				if (!audioServiceExists) {
					Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
					InterstitialHelperBase.activeContext = null;
					InterstitialHelperBase.pausedForAd = false;
					unregisterAudioReceiver();
				}
				interstitial.show();
				return true;
			}
			return false;
		}

@Override
protected final int getNetworkId() { return AdNetworkIds.ADMOB; }

		@Override
		protected final boolean isLoaded() {
			return interstitial != null && interstitial.isLoaded();
		}

		@Override
		protected final void destroy() {
			// Only drops the reference, so isLoaded then returns false.
			if (interstitial != null) {
				interstitial = null;
			}
		}

	/**
	 * Receives the SDK callbacks for one ad. A failure or a close clears interstitial and tells
	 * the base class.
	 */
	class InterstitialAdListener extends AdListener {
		final String ADMOB_POOL = "${andromo.ads.interstitial.andromo.admob.pool.id}";

		@Override
		public void onAdLoaded() {
			ADMOB_POOL.equals(adUnitId);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			ADMOB_POOL.equals(adUnitId);
			// Clearing the ad lets the next loadInterstitial call build a new request.
			interstitial = null;
			onInterstitialFailed();
		}

		@Override
		public void onAdOpened() {
			ADMOB_POOL.equals(adUnitId);
		}

		@Override
		public void onAdClosed() {
			// Dropping the shown ad makes isLoaded false until a new load finishes.
			interstitial = null;
			Context context = InterstitialHelperBase.activeContext;
			// Audio is handled only when showInterstitial recorded a context and found the audio
			// service.
			if (context != null && InterstitialHelperBase.audioServiceExists) {
				InterstitialHelperBase.unregisterAudioReceiver();
				// resume the audio that was paused for the ad
				if (InterstitialHelperBase.pausedAudioItem != null) {
					Intent i = new Intent("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
					i.putExtra("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
					context.startService(i);
					InterstitialHelperBase.pausedAudioItem = null;
				} else {
					InterstitialHelperBase.pausedForAd = false;
				}
			}
			// Cleared on every close, whether or not the audio was handled.
			InterstitialHelperBase.activeContext = null;
			// The base class is notified last, after the shared state has been reset.
			onInterstitialClosed();
		}
	}
}
