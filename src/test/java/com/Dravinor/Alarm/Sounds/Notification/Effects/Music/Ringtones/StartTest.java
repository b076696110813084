/*
 * Checks the launch path with ads switched off: the splash screen's image, loading circle and
 * timed hand-off to the dashboard, the dashboard's single entry, and the sound screen's toolbar
 * colours and up navigation. Before each test the admob network is disabled on the shared
 * AdNetworkSettings instance, and after it the key is removed again so no override leaks into
 * other tests. nextActivity consumes the next started activity and gives its class name, or null
 * if none started.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // the app-open ad step has its own tests: here no ad network is on, so the launch goes straight on
    @Before
    public void noAds() {
        AdNetworkSettings.getInstance().enabledNetworks.put("admob", false);
    }

    @After
    public void restoreAds() {
        // Removes the key rather than setting it true, so later tests see no override at all.
        AdNetworkSettings.getInstance().enabledNetworks.remove("admob");
    }

    private static String nextActivity(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashShowsItsImagesWaitsThenOpensDashboardAndFinishes() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ImageView image = splash.findViewById(R.id.splash_view);
        assertNotNull(image.getDrawable());
        // At 1900 ms the splash is still waiting: nothing has started yet, but layout has run, so
        // the image bounds can be measured.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        // the loading circle is sized by the image's own scale
        Object[] bounds = SplashScreenActivity.computeImageBounds(image);
        ProgressBar circle = splash.findViewById(R.id.splash_loading_circle);
        // bounds[6] is a float; the circle's width is 280 times it, rounded, so 0.5 would give
        // 140.
        assertEquals(Math.round((float) bounds[6] * 280), circle.getLayoutParams().width);
        assertNull(nextActivity(splash));

        // 1900 + 3200 = 5100 ms in all passes the launch time, so the dashboard starts and the
        // splash finishes.
        ShadowLooper.idleMainLooper(3200, TimeUnit.MILLISECONDS);
        assertEquals(Dashboard_000.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void stoppedSplashOpensDashboardDirectlyAndRescheduledLaunchComesEarlier() {
        ActivityController<SplashScreenActivity> stopped = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        stopped.pause().stop();
        // Although the splash is stopped, the wait still runs out and it opens the dashboard
        // directly.
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS);
        assertEquals(Dashboard_000.class.getName(), nextActivity(stopped.get()));
        assertTrue(stopped.get().isFinishing());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Rescheduling with 100 and 100 brings the launch forward, so 200 ms of idle is enough
        // instead of over five seconds.
        SplashScreenActivity.scheduleLaunch(100, 100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Dashboard_000.class.getName(), nextActivity(splash));
    }

    @Test
    public void dashboardListsTheScreensAndOpensTheTappedOne() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        assertEquals(dashboard.getString(R.string.app_name), dashboard.getSupportActionBar().getTitle());
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // Exactly one entry, labelled with the sound screen's activity title.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(dashboard.getString(R.string.Audio462154_activity_title), list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals(Audio462154.class.getName(), nextActivity(dashboard));
    }

    @Test
    public void soundScreenTakesTheToolbarColoursAndUpLeadsToTheDashboard() {
        BoundServices.create();
        Audio462154 screen = Robolectric.buildActivity(Audio462154.class).setup().get();
        // The controls bar must carry exactly this ARGB colour and the total-time text must be
        // white.
        assertEquals(0xFF3976F6, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up goes to the dashboard with CLEAR_TOP, so a dashboard already on the back stack is
        // reused rather than stacked, and the sound screen finishes.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
