package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The app's resources that its custom views read.
 */
final class ViewResources {

    private ViewResources() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
