/*
 * Runs three Robolectric checks on the app's views and on image loading. The first checks that
 * TintableImageView turns its tint attribute and its setTint calls into a color filter. The second
 * checks that DetachingRecyclerView lets go of its adapter once it leaves the window. The third
 * checks that the Glide singleton decodes with PREFER_ARGB_8888. Each test builds its own Activity
 * or reads the Robolectric application, so no test depends on another's state.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFromSetTint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build());
        // The attribute string #FF0000 is opaque red, Color.RED, so a tint set from the attribute
        // must come out in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setTint(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null tint list clears the filter entirely, whatever mode is passed with it.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // Setting the root as content view puts it in the activity's window, so adding the
        // recycler to it attaches the recycler.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view detaches it from the window, and only at that point is the adapter
        // expected to be null.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field, so reflection reads it; if the field is missing,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
