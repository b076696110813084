/*
 * Keeps one process-wide atomic counter so codes stay distinct across threads; the first call
 * returns 1001 and each later call one more.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents made with them
 * never match an older one.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
