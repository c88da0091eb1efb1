/*
 * Shows RationaleDialog dialogs on an activity that records the codes its callbacks receive, then
 * presses a button or lets the looper idle. The click helper presses a button on the most recent
 * AlertDialog and idles the main looper, so the callback has run before the assertion. The tests
 * check three things: which code each button reports, that an unanswered confirm dialog closes on
 * its own as a cancel, and that a message dialog finishes the activity only when asked.
 */
package net.calrinex.support.livelet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.calrinex.support.livelet.gui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RationaleDialogTest {
    /** MainActivity, recording the codes its dialogs report. */
    public static class RecordingActivity extends MainActivity {
        final List<String> codes = new ArrayList<>();

        @Override
        public void onConfirm(int code) {
            codes.add("confirm " + code);
        }

        @Override
        public void onCancel(int code) {
            codes.add("cancel " + code);
        }
    }

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity and an
     * empty code list.
     */
    private final RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();

    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmDialogReportsItsCodes() {
        new RationaleDialog().showConfirmDialog(activity, 3, 4, "Sure?", 0, 0, 0);
        // Positive reports the first code (3), and negative reports the second (4).
        click(DialogInterface.BUTTON_POSITIVE);
        new RationaleDialog().showConfirmDialog(activity, 3, 4, "Sure?", 0, 0, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        new RationaleDialog().showDialog(activity, 3, 0, android.R.string.ok);
        // Negative on this dialog reports nothing, since the list holds only the two
        // confirm-dialog entries.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("confirm 3", "cancel 4"), activity.codes);
    }

    @Test
    public void confirmDialogClosesByItselfAsCancelUnlessAnswered() {
        // With 5 as the last argument, the dialog closes itself within five seconds of idling
        // unless it is answered.
        new RationaleDialog().showConfirmDialog(activity, 3, 4, "Sure?", 0, 0, 5);
        click(DialogInterface.BUTTON_POSITIVE);
        // The answered dialog adds nothing more while the looper idles, so only its confirm is
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        new RationaleDialog().showConfirmDialog(activity, 3, 4, "Sure?", 0, 0, 5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The unanswered dialog reports its cancel code and is no longer showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("confirm 3", "cancel 4"), activity.codes);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageDialogFinishesOnlyWhenAsked() {
        new RationaleDialog().showMessageDialog(activity, "Bye", 0, false);
        click(DialogInterface.BUTTON_POSITIVE);
        // With the flag false, OK closes the dialog but leaves the activity running.
        assertFalse(activity.isFinishing());
        new RationaleDialog().showMessageDialog(activity, "Bye", 0, true);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
