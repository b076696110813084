/*
 * Records the running Application object in onCreate so that code without a Context can reach it.
 * getInstance returns null before onCreate has run.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;

public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    /**
     * Whether the user agreed to personalized ads. No consent screen exists, so it stays false.
     */
    public boolean personalizedAdsConsent = false;

    static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
