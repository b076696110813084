/*
 * Robolectric tests of the ad code: the splash screen builds a chain of interstitial networks,
 * shows the loaded ad and opens the dashboard only after it closes. A network switched off is
 * skipped, an ad pauses the playing sound and resumes it on close, and a screen with no ad network
 * leaves its ad slots empty. The ad classes keep state in static fields, so each test starts and
 * ends with it reset, and time moves by idling the main looper rather than by waiting.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String PKG = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running before and after each test keeps one test's chain, network switches and paused sound
     * from leaking into the next.
     */
    @Before
    @After
    public void clearAdState() {
        AppOpenAdManager.interstitial = null;
        AdNetworkSettings.getInstance().enabledNetworks.clear();
        InterstitialHelperBase.pausedAudioItem = null;
        InterstitialHelperBase.pausedForAd = false;
        InterstitialHelperBase.activeContext = null;
    }

    /**
     * The first idle runs what setup posted, such as the ad load, so a network switched off here
     * lands after loading began but before the launch; the six-second idle lets the delayed steps,
     * the launch among them, run.
     */
    private Activity splashUntilLaunch(boolean setNetworkOff) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (setNetworkOff) AdNetworkSettings.getInstance().enabledNetworks.put("admob", false);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return splash;
    }

    private String nextServiceAction() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getAction();
    }

    @Test
    public void splashLoadsInterstitialInOrderAndOpensDashboardOnlyAfterAdIsClosed() {
        Activity splash = splashUntilLaunch(false);

        List<Class<?>> order = new ArrayList<>();
        // Walks the chain through nextNetwork to check the order in which networks are tried.
        for (InterstitialHelperBase n = AppOpenAdManager.interstitial; n != null; n = n.nextNetwork) order.add(n.getClass());
        assertEquals(Arrays.<Class<?>>asList(AdMobInterstitial.class, NullInterstitialOne.class,
                NullInterstitialTwo.class, NullInterstitialThree.class), order);
        AdMobInterstitial admob = (AdMobInterstitial) AppOpenAdManager.interstitial;
        assertEquals(app.getString(R.string.admob_interstitial_ad_unit_id), admob.interstitial.getAdUnitId());

        // The loaded ad is showing: no dashboard yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Closing the ad through its listener is what lets the splash go on to the dashboard.
        admob.interstitial.getAdListener().onAdClosed();
        ShadowLooper.idleMainLooper();
        assertEquals(Dashboard_000.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void switchedOffNetworkNeitherLoadsNorShowsSoDashboardOpensAtOnce() {
        AdNetworkSettings.getInstance().enabledNetworks.put("admob", false);
        Activity splash = splashUntilLaunch(false);
        AdMobInterstitial admob = (AdMobInterstitial) AppOpenAdManager.interstitial;
        assertNull(admob.interstitial);
        assertEquals(Dashboard_000.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Loaded while on, then switched off before the launch: not shown.
        AdNetworkSettings.getInstance().enabledNetworks.clear();
        // With the switches and started services cleared, the second splash loads the ad with the
        // network on; nextServiceAction at the end then shows no pause request went out, since no
        // ad was shown.
        shadowOf(app).clearStartedServices();
        splash = splashUntilLaunch(true);
        assertTrue(admob.interstitial.isLoaded());
        assertEquals(Dashboard_000.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(nextServiceAction());
    }

    @Test
    public void adMobRequestsTestDevicesAndNpaPausesAudioForTheAdAndPlaysItOn() {
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).create().start().get();
        AdMobInterstitial first = new AdMobInterstitial("unit-a");
        AdMobInterstitial second = new AdMobInterstitial("unit-b");
        // inOrder links first to second, so a failure of first hands over to second.
        InterstitialHelperBase.inOrder(first, second);

        first.load(activity);
        ShadowLooper.idleMainLooper();
        AdRequest request = first.interstitial.getRequest();
        // Loading without consent adds the test device list and sets the npa extra to "1".
        assertEquals(10, request.getTestDevices().size());
        assertTrue(request.getTestDevices().contains("B3EEABB8EE11C2BE770B684D95219ECB"));
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        shadowOf(app).clearStartedServices();
        final boolean[] closed = {false};
        // show returns true when an ad is shown and asks AudioService to pause whatever is
        // playing.
        assertTrue(first.show(activity, new Runnable() {
            @Override
            public void run() {
                closed[0] = true;
            }
        }));
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(PKG + ".audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());

        // AudioService reports the sound it paused.
        AudioItem item = AudioItem.empty();
        // The PAUSED broadcast tells the interstitial which item was paused, so the same instance
        // comes back in the PLAY_IF_PAUSED request once the ad closes.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PKG + ".audio.broadcast.PAUSED")
                .putExtra(PKG + ".extra.AUDIO_ITEM", item));
        ShadowLooper.idleMainLooper();

        first.interstitial.getAdListener().onAdClosed();
        assertTrue(closed[0]);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PKG + ".audio.action.PLAY_IF_PAUSED", play.getAction());
        assertSame(item, play.getParcelableExtra(PKG + ".extra.AUDIO_ITEM"));
        // Closing loads the next ad; with consent it carries no npa.
        assertTrue(first.interstitial.isLoading());
        ((AndromoApplication) app).personalizedAdsConsent = true;
        // destroy drops the old ad so the next load builds a new request, now with consent and
        // therefore without the npa bundle.
        first.destroy();
        first.load(activity);
        assertNull(first.interstitial.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        ((AndromoApplication) app).personalizedAdsConsent = false;

        // A failed load moves on to the next network.
        first.interstitial.getAdListener().onAdFailedToLoad(3);
        // After the failed load first holds no ad, and second has started loading with its own
        // unit id.
        assertNull(first.interstitial);
        assertEquals("unit-b", second.interstitial.getAdUnitId());
    }

    @Test
    public void bannerSlotAndContentAdLayoutStayEmpty() {
        // The sound screen runs without its services connected: only its ad slots are looked at.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Audio462154 activity = Robolectric.buildActivity(Audio462154.class).setup().get();
        // Two seconds of idle let any posted ad loading run before the slots are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildCount());
        ViewGroup content = activity.findViewById(R.id.contentAdLayout);
        assertEquals(0, content.getChildCount());
        // No content-ad network exists, so SplashAdLoader hides the empty layout.
        assertEquals(View.GONE, content.getVisibility());
    }
}
