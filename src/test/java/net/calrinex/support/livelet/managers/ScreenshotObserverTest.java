/*
 * Drives ScreenshotObserver with a fake media store and records which paths reach its listener.
 * The Images provider answers every query with one row that carries the path the test last set.
 * The added helper sets that path, sends a change notification for an image URI and idles the main
 * looper, so the observer handles each change before the next one. The expected list shows four
 * things. A repeated path is reported once. A camera path is skipped. A later screenshot path is
 * reported. A change after stopWatching is ignored.
 */
package net.calrinex.support.livelet.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {
    /** The media store: answers each image's path, set by the test. */
    public static class Images extends ContentProvider {
        /**
         * Static so the test can set the path without a handle on the provider instance that
         * Robolectric creates.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the observer's projection, and MatrixCursor.addRow throws unless
            // the row has as many values as there are columns, so the projection must name exactly
            // three.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the second value changes between notifications; the first and third are the
            // same for every query.
            cursor.addRow(new Object[]{"shot.png", path, 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void added(String path) {
        Images.path = path;
        // Appends id "1" to the external images URI, so every notification names the same image
        // and only the returned path differs.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        // The observer handles the change on the main looper, and nothing runs there until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newScreenshotsReachTheListenerOnce() {
        // Registers Images under MediaStore.AUTHORITY, so the observer's queries through the
        // content resolver reach this provider.
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        List<String> shots = new ArrayList<>();
        ScreenshotObserver observer = new ScreenshotObserver(RuntimeEnvironment.getApplication(), (path, uri) -> shots.add(path));
        observer.startWatching();
        added("/sdcard/Pictures/Screenshots/a.png");
        added("/sdcard/Pictures/Screenshots/a.png");
        added("/sdcard/DCIM/Camera/b.jpg");
        added("/sdcard/Pictures/Screenshots/c.png");
        observer.stopWatching();
        added("/sdcard/Pictures/Screenshots/d.png");
        assertEquals(List.of("/sdcard/Pictures/Screenshots/a.png", "/sdcard/Pictures/Screenshots/c.png"), shots);
    }
}
