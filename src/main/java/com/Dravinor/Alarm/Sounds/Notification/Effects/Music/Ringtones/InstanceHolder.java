/*
 * Keeps one InstanceHolder in a nested class; the private constructor blocks creation from
 * outside.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

public final class InstanceHolder {

        private InstanceHolder() {
        }

        private static final class Holder {
            /**
             * Created when Holder is first initialized, not when InstanceHolder loads.
             */
            public static final InstanceHolder instance = new InstanceHolder();
        }
    }
