package net.calrinex.support.livelet.utils;

import android.os.SystemClock;

/**
 * One-shot countdown: the listener fires once, on this thread, with true on expiry or false after
 * stopTimer.
 */
public class TimeoutThread extends Thread {

    public interface TimeoutListener{
        void onTimeout(boolean timedOut);
    }

    private TimeoutListener listener;
    /**
     * Counts down in 50 ms ticks from 200, so the timeout is about 200 ms after the last reset.
     * The shared fields are volatile, and a reset and a tick take this thread's lock, so no
     * change is lost.
     */
    private volatile int remainingMillis;
    private volatile boolean running;
    private boolean timedOut;

    public TimeoutThread(TimeoutListener listener)
    {
        this.listener = listener;
        running = true;
        remainingMillis = 200;
        timedOut = false;
    }

    public synchronized void resetTimer()
    {
        remainingMillis = 200;
    }

    public void stopTimer()
    {
        running = false;
    }


    @Override
    public void run(){
        // Resets running, so a stopTimer call made before start() has no effect.
        running = true;
        while (running){
            SystemClock.sleep(50);
            synchronized (this) {
                remainingMillis -= 50;
            }
            if (remainingMillis <= 0) {
                timedOut = true;
                running = false;
            }
        }
        if (listener != null)
            listener.onTimeout(timedOut);
    }
}
