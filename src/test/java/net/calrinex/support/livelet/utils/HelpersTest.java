/*
 * Covers small helpers: AppLog, the notification builder, the fragment stack, TimeoutThread and
 * BackPressTimer. The RealSleepClock shadow makes SystemClock.sleep wait in real time, so the
 * timer tests can reset, stop or cancel a thread while it runs and measure elapsed wall-clock
 * time. Lists that callbacks fill are CopyOnWriteArrayList because the timers call back on their
 * own threads while the test thread reads the lists.
 */
package net.calrinex.support.livelet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import net.calrinex.support.livelet.gui.ChatFragment;
import net.calrinex.support.livelet.gui.EndFragment;
import net.calrinex.support.livelet.managers.FragmentStackManager;
import net.calrinex.support.livelet.managers.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class HelpersTest {
    @Test
    public void appLogGoesToLogcatAndTheCrashReporter() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The crash reporter comes from getInstance, so lines left from earlier tests are cleared
        // before counting.
        crashlytics.lines.clear();
        AppLog.logDebug("T", "d");
        AppLog.logVerbose("T", "v");
        AppLog.logWarning("T", "w");
        AppLog.logError("T", "e");
        RuntimeException boom = new RuntimeException("boom");
        AppLog.logErrorWithThrowable("T", "x", boom);
        AppLog.logWarningWithThrowable("T", "y", boom);
        // Each entry is the level letter, a slash, the tag, a colon and the message. The throwable
        // variants add only their message line here and hand the throwable over separately.
        assertEquals(List.of("D/T: d", "V/T: v", "W/T: w", "E/T: e", "E/T: x", "W/T: y"), crashlytics.lines);
        // The same exception object was passed to both throwable variants, so it is recorded
        // twice.
        assertEquals(2, crashlytics.exceptions.stream().filter(t -> t == boom).count());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        // All six calls also reach logcat, in call order: the first at DEBUG and the last, from
        // logWarningWithThrowable, at WARN.
        assertEquals(6, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals(Log.WARN, logs.get(5).type);
    }

    @Test
    public void notificationBuilderUsesTheChannel() {
        assertEquals("chat", NotificationHelper.createNotificationBuilder(RuntimeEnvironment.getApplication(), "chat")
                .build().getChannelId());
    }

    @Test
    public void fragmentStackIsLastInFirstOut() {
        // The stack is a shared instance that may already hold fragments, so its size is saved and
        // compared after the pushes and pops.
        FragmentStackManager stack = FragmentStackManager.getInstance();
        int size = stack.size();
        Fragment chat = new ChatFragment();
        Fragment end = new EndFragment();
        stack.push(chat);
        stack.push(end);
        assertEquals("EndFragment", stack.getTopFragmentName());
        // pop returns the latest push first, and peekTop leaves the top in place.
        assertSame(end, stack.pop());
        assertSame(chat, stack.peekTop());
        assertSame(chat, stack.pop());
        assertEquals(size, stack.size());
        // Empties the shared stack to check its behaviour when empty.
        while (stack.size() > 0)
            stack.pop();
        // Popping an empty stack returns null, and the top name is then the empty string.
        assertNull(stack.pop());
        assertEquals("", stack.getTopFragmentName());
    }

    @Test
    public void timeoutThreadFiresOnceAfterTheLastReset() throws Exception {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        TimeoutThread timer = new TimeoutThread(results::add);
        timer.start();
        Thread.sleep(120);
        // The time is taken before resetTimer, so the measured gap includes the whole wait started
        // by the reset.
        long reset = System.currentTimeMillis();
        timer.resetTimer();
        timer.join();
        // Without the reset it fires about 80 ms later; after it, three more 50 ms waits at least.
        assertTrue(System.currentTimeMillis() - reset >= 150);
        // A timer that runs out reports true, once, even though it was reset.
        assertEquals(List.of(true), results);

        TimeoutThread stopped = new TimeoutThread(results::add);
        stopped.start();
        Thread.sleep(60);
        // Stopping before it runs out makes the timer report false instead.
        stopped.stopTimer();
        stopped.join();
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void backPressTimerFiresAfterThreeSecondsUnlessCancelled() throws Exception {
        List<String> fired = new CopyOnWriteArrayList<>();
        long start = System.currentTimeMillis();
        BackPressTimer timer = new BackPressTimer(() -> fired.add("timeout"));
        timer.start();
        BackPressTimer cancelled = new BackPressTimer(() -> fired.add("cancelled"));
        cancelled.start();
        // Cancels the second timer after half a second, well inside its three-second wait.
        Thread.sleep(500);
        cancelled.cancel();
        timer.join();
        cancelled.join();
        // Both joins have returned, so the timer that was not cancelled has waited at least three
        // seconds since start.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(List.of("timeout"), fired);
    }
}
