/*
 * Tests PermissionsManager and PermissionUtils: which permissions and rationale go with each
 * request code, how requests queue and how the rationale dialog ends. The manager is a shared
 * instance, so each test starts a fresh MainActivity and sets a new listener that records "files"
 * whenever the manager reports file access. Robolectric's activity shadow shows which permissions
 * were requested. Its package manager shadow forces the rationale path for one permission. The
 * dialog is looked up as a DialogFragment tagged "dialog".
 */
package net.calrinex.support.livelet.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.gui.MainActivity;
import net.calrinex.support.livelet.managers.PermissionsManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Shared instance, so state set in one test can still be there in the next.
     */
    private final PermissionsManager manager = PermissionsManager.getInstance();
    private final List<String> granted = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager.setListener(() -> granted.add("files"));
    }

    @Test
    public void permissionsAndRationalePerRequestCode() {
        // Codes 5 to 7 map to one permission each, and code 8 maps to two.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, manager.getPermissions(5));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, manager.getPermissions(6));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, manager.getPermissions(7));
        assertEquals(2, manager.getPermissions(8).length);
        // An unknown code gives an empty array.
        assertEquals(0, manager.getPermissions(9).length);
        assertEquals(activity.getString(R.string.permission_rationale_postnotification), manager.getRationale(activity, 5));
        assertEquals(activity.getString(R.string.permission_rationale_filetransfer), manager.getRationale(activity, 8));
        // A code with no rationale text gives the empty string.
        assertEquals("", manager.getRationale(activity, 6));
        manager.notifyFileAccess(7);
        // notifyFileAccess with code 7 does not call the listener.
        assertTrue(granted.isEmpty());
    }

    @Test
    public void requestsWaitInTurn() {
        // The first request may go ahead at once. A second one has to wait.
        assertTrue(manager.enqueueRequest(5));
        assertFalse(manager.enqueueRequest(8));
        // Completing a code that is not the current one leaves 5 as the current request.
        assertEquals(5, manager.completeRequest(6));
        assertEquals(8, manager.completeRequest(5));
        // Completing the last queued request returns -1, since nothing waits.
        assertEquals(-1, manager.completeRequest(8));
    }

    @Test
    public void withoutRationaleAsksAtOnce() {
        // No rationale is due for code 6, so permissions are requested at once under that code.
        PermissionUtils.requestPermissionsOrShowRationale(activity, 6, true);
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private AlertDialog rationale(boolean finish) {
        // Forcing the rationale for WRITE_EXTERNAL_STORAGE sends code 8 down the dialog path.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PermissionUtils.requestPermissionsOrShowRationale(activity, 8, finish);
        shadowOf(Looper.getMainLooper()).idle();
        // While the dialog is showing, no permission has been requested yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void rationaleOkAsksAndKeepsTheActivity() {
        rationale(true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK requests exactly the code-8 permissions and does not finish the activity, even with
        // finish set.
        assertArrayEquals(manager.getPermissions(8), shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rationaleCancelNotifiesAndFinishesOnlyWhenAsked() {
        // Cancel calls the listener, so the "files" entry shows the caller is told access will not
        // come.
        rationale(false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("files"), granted);
        assertFalse(activity.isFinishing());

        // The same cancel with finish set ends the activity.
        rationale(true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allPermissionsGranted() {
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        int ok = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(PermissionUtils.allPermissionsGranted(asked, new int[]{ok, ok}, asked));
        assertFalse(PermissionUtils.allPermissionsGranted(asked, new int[]{ok, denied}, asked));
        // Only permissions named in the third argument must be granted, so a denied RECORD_AUDIO
        // does not count when just READ_EXTERNAL_STORAGE is required.
        assertTrue(PermissionUtils.allPermissionsGranted(asked, new int[]{denied, ok},
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}));
    }
}
