/*
 * Loads images through the application's ImageDownloader from the local support server and counts
 * the requests the server sees. A successful download is checked by the bitmap's width. A second
 * load of the same URL must come from the cache, with no new request. A URL the server cannot
 * serve must show the placeholder resource on both tries and be requested only once.
 */
package net.calrinex.support.livelet.utils;

import static net.calrinex.support.livelet.SupportServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.SupportServerRule;
import net.calrinex.support.livelet.gui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    @Rule
    public SupportServerRule stand = new SupportServerRule();

    @Test
    public void downloadsOnceThenServesFromCache() {
        // The activity is set up before the application's downloader is fetched, and a view is
        // created in it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageDownloader images = LiveLetApplication.getInstance().getImageDownloader();
        String url = "http://127.0.0.1:8089/files/operator.png";
        ImageView view = new ImageView(activity);
        images.loadImage(url, view, R.drawable.avatar);
        // The image arrives asynchronously, so the test waits until the view holds a bitmap.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        ImageView again = new ImageView(activity);
        images.loadImage(url, again, R.drawable.avatar);
        waitFor(() -> again.getDrawable() != null);
        assertNotNull(images.getBitmapFromCache(url));
        // The server counted one request for the file, so the second view was filled from the
        // cache.
        assertEquals(1, stand.count("files/operator.png"));
    }

    @Test
    public void missingImageShowsPlaceholderAndIsNotAskedAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageDownloader images = LiveLetApplication.getInstance().getImageDownloader();
        String url = "http://127.0.0.1:8089/files/missing.png";
        for (int i = 0; i < 2; i++) {
            ImageView view = new ImageView(activity);
            images.loadImage(url, view, R.drawable.avatar);
            // Shadows the drawable to check it was built from the placeholder resource given to
            // loadImage.
            waitFor(() -> view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.avatar);
        }
        // Both attempts showed the placeholder, but the server was asked only once, so the failure
        // is remembered for this URL.
        assertEquals(1, stand.count("files/missing.png"));
    }
}
