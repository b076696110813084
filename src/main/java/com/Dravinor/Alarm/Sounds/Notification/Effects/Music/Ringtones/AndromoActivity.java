/*
 * Gives each screen a shared lifecycle. onCreate lays out the content through the subclass's
 * setContentView, wires up the toolbar when the subclass enables it, tints the status bar and
 * schedules a banner load one second later on the handler. onPostCreate reports the toolbar's
 * colours once the subclass has built its views, and onDestroy cancels a banner load that has not
 * run yet. Subclasses steer these steps by overriding the boolean hooks. isParentReachable decides
 * both whether the Up arrow shows and whether Home returns to the dashboard.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the content, sets the toolbar up as the action bar, leads
 * Up to the dashboard and loads the banner a little after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long DELAYED_AD_LOAD_MS = 1000;
    /**
     * onDelayedAdLoad tries these in this order. The array is static, so every screen shares the
     * same helper objects.
     */
    private static final BannerHelperBase[] BANNER_NETWORKS = {
            new NullBannerOne(), new NullBannerTwo(), new NullBannerThree(), new NullBannerFour()
    };

    private final Handler handler = new Handler();
    /**
     * Kept as a single instance so that onDestroy can remove exactly the callback that onCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent, the dashboard, lists it, so that Up can lead there. The
     * answer is kept per screen name.
     */
    static class ParentReachability {
        private final Map<String, Boolean> reachable = new HashMap<>();

        /**
         * Returns true when the activity's own class, qualified with the package name, is among
         * the names from getParentClassNamesArray. The first answer for an activityName is stored,
         * false included, and later calls return it without looking again. With the base class's
         * empty array the answer is always false.
         */
        boolean isReachable(AndromoActivity activity, String activityName) {
            Boolean known = reachable.get(activityName);
            if (known == null) {
                known = false;
                String className = activity.getClass().getName();
                for (String name : activity.getParentClassNamesArray()) {
                    if (className.equals(activity.getPackageName() + "." + name)) {
                        known = true;
                        break;
                    }
                }
                reachable.put(activityName, known);
            }
            return known;
        }
    }

    /** Lays out the screen's content. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Whether the status bar takes the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** Class names, without the package, of the screens that may be this one's parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Offers the screen's banner slot to the banner networks in order, until one shows a banner. */
    public void onDelayedAdLoad() {
        // Runs one second after onCreate. A layout without an adLayout view gets no banner.
        ViewGroup slot = findViewById(R.id.adLayout);
        if (slot == null) return;
        for (BannerHelperBase network : BANNER_NETWORKS) {
            // A true result from showBanner ends the loop, so at most one network fills the slot.
            if (network.showBanner(this, slot, 0)) break;
        }
    }

    /** Called once the toolbar's colours are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: findViewById below only finds views once the content is laid out.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Not null here, because setSupportActionBar has just installed the toolbar as the
                // action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep their
        // default status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has laid out all its views by now.
        if (isToolbarEnabled()) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // A themeResId of 0 means the attribute is not set. In that case -1 is passed instead
            // of a computed foreground colour.
            int foreground = (themeResId != 0) ? ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeResId)) : -1;
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), foreground);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a banner load that has not run yet from touching a destroyed screen's views.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, Dashboard_000.class);
            // CLEAR_TOP with SINGLE_TOP returns to a dashboard already on the back stack and
            // removes the screens above it, instead of stacking a new dashboard. finish then
            // closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
