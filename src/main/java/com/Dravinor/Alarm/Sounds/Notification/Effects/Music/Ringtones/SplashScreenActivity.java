/*
 * Shows a full-screen splash image loaded from assets, places a tinted loading circle and the app
 * icon over it at positions scaled to how the image is actually drawn, and after a random delay
 * launches the main activity and finishes. A static instance reference links the running activity
 * to scheduleLaunch and launchRunnable: onCreate sets it, onStop and onDestroy clear it.
 * launchRunnable checks it to choose between handing off to AppOpenAdManager and launching the
 * main activity directly. Layout adjustments run in a post after layout, when view sizes and the
 * image matrix are known.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    // ── Splash screen configuration ─────────────────────────────────────
    private final String tag = "SplashScreenActivity";
    /**
     * Parsed with Color.parseColor to tint the loading circle.
     */
    final String splashColor = "#3976F6";
    final int iconSize = 280;
    final int logoSize = 280;
    /**
     * Base coordinates are in the splash image's own pixels; clampToRange multiplies them by the
     * drawn scale and adds the drawn image's offset inside the view.
     */
    final int logoBaseWidth = 616;
    final int logoBaseHeight = 1200;
    final int iconBaseWidth = 616;
    final int iconBaseHeight = 480;
    /**
     * File name inside the app's assets, opened in onCreate.
     */
    final String splashImageName = "1623850718360.png";
    /**
     * Bounds in milliseconds for the random delay, both inclusive in randomDelay.
     */
    final long minDelayMs = 2000;
    final long maxDelayMs = 5000;
    /**
     * Simple class name, appended to the package name for Class.forName.
     */
    final String mainActivityName = "Dashboard_000";

    // ── Singleton instance ──────────────────────────────────────────────
    private static SplashScreenActivity instance;
    private Handler handler;
    /**
     * Set in onCreate; scheduleLaunch subtracts it from the current time to find how much delay
     * has already passed.
     */
    private long startTime;
    private boolean delayScheduled = false;

    /**
     * Reschedules the launch of the main activity to a random delay counted from the
     * creation of the splash screen.
     */
    public static void scheduleLaunch(long minDelay, long maxDelay) {
        // Does nothing before onCreate, or once onStop, onDestroy or launchRunnable has cleared
        // instance.
        if (instance == null) return;
        SplashScreenActivity splash = instance;
        long target = randomDelay(minDelay, maxDelay);
        long elapsed = System.currentTimeMillis() - splash.startTime;
        // Example: target 2500 and elapsed 1800 leave 700 ms; with elapsed 3000 the result is 0
        // and the launch runs at once.
        long remaining = Math.max(0, target - elapsed);
        // Removing the pending runnable first keeps a single scheduled launch.
        splash.handler.removeCallbacks(splash.launchRunnable);
        splash.handler.postDelayed(splash.launchRunnable, remaining);
        splash.delayScheduled = true;
    }

    private static long randomDelay(long min, long max) {
        // Equal bounds, or a max of 0, return max without drawing a random number.
        if (min == max) return max;
        if (max == 0) return max;
        // The bound is the span plus one, so 2000 to 5000 gives 2000 plus 0 to 3000; max must be
        // at least min, or nextInt gets a bound that is not positive and throws.
        return (int) min + new Random().nextInt((int) (max - min) + 1);
    }

    /**
     * Scales a base coordinate, adds an offset and clamps to [0, max]. Example: scale 0.5, base 616,
     * offset 20, max 1080 gives 308 + 20 = 328.
     */
    public static int clampToRange(float scale, int base, int offset, int max) {
        int result = Math.round(scale * base) + offset;
        return result < 0 ? 0 : result > max ? max : result;
    }

    /**
     * Array layout: [0],[1] left and top offset of the drawn image in the view, [2],[3] drawn
     * size, [4],[5] intrinsic size, [6],[7] Float scales, [8],[9] view size; all but the scales
     * are Integers, so callers must cast to match. Returns null with no view or no drawable.
     */
    public static Object[] computeImageBounds(ImageView iv) {
        Object[] r = new Object[10];
        if (iv == null || iv.getDrawable() == null) return null;
        float[] v = new float[9];
        iv.getImageMatrix().getValues(v);
        float sx = v[Matrix.MSCALE_X], sy = v[Matrix.MSCALE_Y];
        r[6] = sx; r[7] = sy;
        Drawable d = iv.getDrawable();
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        r[4] = dw; r[5] = dh;
        int rw = Math.round(dw * sx), rh = Math.round(dh * sy);
        r[2] = rw; r[3] = rh;
        int vw = iv.getWidth(), vh = iv.getHeight();
        // Offsets assume the image is centred, and the matrix translation is not read. Example: a
        // 1000x2000 drawable at scale 0.9 draws 900x1800, so a 1080x1920 view gives offsets 90 and
        // 60.
        r[0] = (vw - rw) / 2; r[1] = (vh - rh) / 2; r[8] = vw; r[9] = vh;
        return r;
    }

    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            // The splash screen is gone: just launch the main activity.
            if (instance == null) {
                // Stopped or destroyed splash: open the main activity directly without the ad
                // step, then close the splash so Back does not return to it. The class name is
                // package plus mainActivityName; a missing class launches nothing.
                try {
                    Intent i = new Intent(SplashScreenActivity.this,
                            Class.forName(getPackageName() + "." + mainActivityName));
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);
                } catch (Exception e) {
                    // silent fallback
                }
                finish();
                return;
            }

            // Cleared before the handoff, so a later scheduleLaunch call does nothing and cannot
            // post a second launch.
            instance = null;

            // The callback launches the main activity and then finishes the splash; when it runs
            // is up to AppOpenAdManager.
            AppOpenAdManager.proceedToMainActivity(SplashScreenActivity.this, new Runnable() {
                @Override
                public void run() {
                    // Launch the main activity, then close the splash screen.
                    try {
                        Intent i = new Intent(SplashScreenActivity.this,
                                Class.forName(getPackageName() + "." + mainActivityName));
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(i);
                    } catch (Exception e) {
                        // silent fallback
                    }
                    // finish is posted to the handler, which was created on the main thread in
                    // onCreate, so it runs there after this callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SplashScreenActivity.this.finish();
                        }
                    });
                }
            });
        }
    };
    // ── Lifecycle ───────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so scheduleLaunch can reach this activity as soon as it exists.
        instance = this;
        handler = new Handler();

        AppOpenAdManager.preload(this);

        // Immersive mode
        View d = getWindow().getDecorView();
        // Hides the status and navigation bars in immersive mode and lays content out behind them;
        // onStop keeps only the layout flags.
        int vf = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        d.setSystemUiVisibility(vf);

        setContentView(R.layout.splash);

        // ── Resolve views ──────────────────────────────────────────
        final ImageView splashView = findViewById(R.id.splash_view);
        final ImageView splashIcon = findViewById(R.id.splash_icon_holder);

        // Load and render splash image
        try {
            AssetManager am = getAssets();
            // A failure opening the asset or reading the icon skips the rest of this block, so the
            // icon is not set either.
            InputStream is = am.open(splashImageName);
            Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            splashView.setImageBitmap(bm);
            // Also set icon from our Application Icon
            Drawable ic = getPackageManager().getApplicationIcon(getPackageName());
            splashIcon.setImageDrawable(ic);
        } catch (Exception e) {
            // silent fallback
        }

        // Loading circle
        final ProgressBar loadingCircle = findViewById(R.id.splash_loading_circle);

        // Adjust positions/sizes after layout
        loadingCircle.post(new Runnable() {
            @Override
            public void run() {
                // Set custom color
                loadingCircle.getIndeterminateDrawable().setColorFilter(
                        Color.parseColor(splashColor), PorterDuff.Mode.MULTIPLY);

                // Positions use the drawn image's scale and offset, known only once layout has
                // run.
                final Object[] b = computeImageBounds(splashView);
                float sx = (float) b[6];

                // Example: scale 0.9 and offsets 90 and 60 put the circle at round(0.9*616)+90 =
                // 644 and round(0.9*1200)+60 = 1140, each clamped to the view size.
                int cx = clampToRange(sx, logoBaseWidth, (int) b[0], (int) b[8]);
                int cy = clampToRange((float) b[7], logoBaseHeight, (int) b[1], (int) b[9]);
                // Both square sizes use only the horizontal scale; 0.9 * 280 gives 252 px.
                int cs = Math.round(sx * logoSize);
                loadingCircle.setX(cx);
                loadingCircle.setY(cy);
                ViewGroup.LayoutParams cp = loadingCircle.getLayoutParams();
                cp.width = cs; cp.height = cs;
                loadingCircle.setLayoutParams(cp);

                int is = Math.round(sx * iconSize);
                ViewGroup.LayoutParams ip = splashIcon.getLayoutParams();
                ip.width = is; ip.height = is;
                splashIcon.setLayoutParams(ip);

                int ix = clampToRange(sx, iconBaseWidth, (int) b[0], (int) b[8]);
                int iy = clampToRange((float) b[7], iconBaseHeight, (int) b[1], (int) b[9]);
                splashIcon.setX(ix);
                splashIcon.setY(iy);
            }
        });

        // ── Random delay timer ──────────────────────────────────────
        startTime = System.currentTimeMillis();
        if (!delayScheduled) {
            delayScheduled = true;
            // startTime is recorded just before, so this delay and scheduleLaunch's elapsed time
            // share one origin.
            handler.postDelayed(launchRunnable, randomDelay(minDelayMs, maxDelayMs));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        AppOpenAdManager.onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppOpenAdManager.onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With instance null, a launch that fires after the splash stops opens the main activity
        // directly, and scheduleLaunch does nothing.
        instance = null;
        // Drops the hide and immersive flags so the system bars come back, keeping the same layout
        // flags.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
