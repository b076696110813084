/*
 * Walks the launch path and prints what each screen shows instead of asserting anything. The
 * splash screen gets the launcher intent and its delay is idled away; the intent it then starts
 * builds the dashboard, and a click on the first dashboard row gives the intent for the sound
 * screen. If nothing started because an interstitial is up, closing it through its listener lets
 * the splash go on. show prints the action bar title when there is one, then printTexts walks the
 * view tree depth first.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start, with Robolectric as the host: launches the splash screen as the launcher would, lets
 * its delay pass, follows each screen that gets started and prints what it shows. Not a test: run
 * it with `mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        BoundServices.create();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        show("Splash screen", splash);
        // Five seconds of idle time for the splash's delay to run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        AdMobInterstitial ad = (AdMobInterstitial) AppOpenAdManager.interstitial;
        // Only when no screen started yet and an interstitial was loaded is it closed, and next is
        // then read again.
        if (next == null && ad != null && ad.interstitial != null) {
            System.out.println("An interstitial ad (the ad SDK's stand-in) is showing; the user closes it.");
            AdListener listener = ad.interstitial.getAdListener();
            listener.onAdClosed();
            next = shadowOf(splash).getNextStartedActivity();
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Splash finished: " + splash.isFinishing());

        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class, next).setup().get();
        show("Dashboard", dashboard);
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // Item 0 opens the sound screen, whose start intent builds the last activity.
        shadowOf(list).performItemClick(0);

        Activity sounds = Robolectric.buildActivity(Audio462154.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        show("Sound screen", sounds);
    }

    private static void show(String name, Activity activity) {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("  title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // A hidden view ends the walk for its whole subtree, so texts inside GONE or INVISIBLE
        // containers never print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // indent is passed on unchanged, so every text prints at the same depth.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
