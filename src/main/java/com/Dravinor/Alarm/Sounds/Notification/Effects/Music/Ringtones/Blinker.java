/*
 * Repeats a task every 500 ms on the thread whose Looper the no-argument Handler was created on.
 * The owner must set running to true before posting runnable, because run does nothing and stops
 * rescheduling once running is false. stop also drops the post that is waiting.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a task every {@link #interval} ms while {@link #running}; the owner starts it by posting
 * {@link #runnable} on {@link #handler}.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500;
    volatile boolean running;
    final Runnable runnable;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
