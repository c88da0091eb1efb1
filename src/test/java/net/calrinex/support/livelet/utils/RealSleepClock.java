package net.calrinex.support.livelet.utils;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock returns from SystemClock.sleep at once; this one also waits for real, so a
 * timer thread can be reset or stopped while it runs.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the sleeping timer thread can see it.
            Thread.currentThread().interrupt();
        }
        // Also advances Robolectric's clock by the same amount, so looper time keeps pace with
        // real time.
        ShadowPausedSystemClock.sleep(millis);
    }
}
