/*
 * ImageView that tints its image with a color picked from a ColorStateList for the current
 * drawable state, applied as a color filter in tintMode, which is SRC_IN unless setTint passes
 * another. The list comes from the XML tint attribute at construction or from setTint, and
 * drawableStateChanged reapplies it when the state changes.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet set) {
        super(context, set);
        applyAttributes(context, set, 0);
    }

    public TintableImageView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        applyAttributes(context, set, defStyle);
    }

    private void refreshTint() {
        if (tintList != null) {
            // A state the list does not match yields color 0.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void applyAttributes(Context context, AttributeSet set, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, set, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference is resolved through AppCompatResources; otherwise a literal
                // color is read, and a missing attribute leaves tintList null with no filter.
                tintList = resourceId != 0 ?
                        AppCompatResources.getColorStateList(context, resourceId) :
                        array.getColorStateList(R.styleable.TintableImageView_tint);
                array.recycle();
                refreshTint();
            } catch (Resources.NotFoundException e) {

            }
        }
    }

    public final void setTint(ColorStateList csl, PorterDuff.Mode mode) {
        tintList = csl;
        tintMode = mode;
        // A null list removes any filter instead of applying one.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives one color for every state, so only stateful lists are
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            refreshTint();
        }
    }
}
