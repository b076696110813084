/*
 * Hands a bound client its service through a weak reference. serviceReference.get() returns null
 * once the service has been collected, so callers must check it before use.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a service of this app; it holds a weak reference to
 * the service, so a client that outlives it does not keep it in memory.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
