package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Fallback used when the XML attribute is absent; the constructor reads the same default
     * again.
     */
    private int duration = 300;
    private boolean expanded = false;
    private Animation slideAnimation = null;

    /**
     * Reads the animation duration from the XML attributes and loads the fade animation.
     */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Process XML attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // duration is the only attribute read from the SlidingPanel styleable. A missing attribute
        // keeps 300.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        // Loaded once here. The listener below is a separate field and is not attached to this
        // animation in this class.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Nothing to do
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Nothing to do
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Once the animation finishes the panel leaves layout entirely (GONE), not just
            // hidden.
            setVisibility(View.GONE);
        }
    };

    /**
     * Saved state holding a single int value.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Reads fields in the same order writeToParcel writes them: superclass state first, then
         * visibility. The two must stay in step.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        // This is used to regenerate our state object.
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
