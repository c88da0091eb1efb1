package net.calrinex.support.livelet.utils;

import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * One-shot thread: start it once, and about 3.1 seconds later it calls onTimeout unless cancel was
 * called first.
 */
public class BackPressTimer extends Thread {
    private WeakReference<BackPressListener> callback;
    private volatile boolean running = false;
    private int tickCount = 0;
    private volatile boolean cancelled = false;

    // Notified when the timer runs out without being cancelled
    public interface BackPressListener {
        void onTimeout();
    }

    public BackPressTimer(BackPressListener activity) {
        // Hold the listener weakly so the timer does not keep it alive
        callback = new WeakReference<>(activity);
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }

    // Waits about three seconds, then reports the timeout unless cancelled
    @Override
    public void run() {
        running = true;

        while (running) {
            SystemClock.sleep(100);
            tickCount++;
            // The loop exits after the 31st tick, so the wait is 31 × 100 ms, about 3.1 s.
            if (tickCount > 30) {
                tickCount = 0;
                running = false;
            }
        }
        // cancel also ends the loop early, so only this flag keeps the callback from firing.
        if (!cancelled) {
            BackPressListener cb = callback.get();
            if (cb != null) {
                //If not null complete timeout callback
                cb.onTimeout();
            }
        }
    }
}
