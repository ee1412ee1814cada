package com.ralronex.narodnamuzika;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop (the paused-time blink). */
public class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starting a running timer does nothing, so one chain of ticks runs at a time. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval (500 ms) after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        // The flag is cleared as well as the posted tick removed, so a tick that still runs posts
        // no further one.
        running = false;
        handler.removeCallbacks(tick);
    }
}
