/*
 * Creates AudioService and AudioCacheService through Robolectric and registers each as the bound
 * answer to the exact intents used to bind to it, so a later bindService with an equal intent
 * reaches that service. The two static fields keep the created services for tests to inspect.
 * Every call of create makes new services and replaces both the fields and the registrations.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric hands a bound client a null binder unless told which service answers; this makes the
 * sound screen's bindService calls reach the app's real AudioService and AudioCacheService, as the
 * system would.
 */
final class BoundServices {
    static AudioService audioService;
    static AudioCacheService cacheService;

    private BoundServices() {
    }

    static void create() {
        Application app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.setupService(AudioService.class);
        cacheService = Robolectric.setupService(AudioCacheService.class);
        // The two AudioService intents differ only in their action; a registration answers only an
        // intent equal to its own, so each action used for binding needs its own entry.
        answer(app, new Intent("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, app, AudioService.class), audioService);
        answer(app, new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
        answer(app, new Intent(app, AudioCacheService.class), cacheService);
    }

    private static void answer(Application app, Intent intent, Service service) {
        // The binder comes from the service's own onBind with the same intent, so the client gets
        // what the service itself hands out.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }
}
