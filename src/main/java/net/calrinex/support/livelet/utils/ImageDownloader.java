package net.calrinex.support.livelet.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import net.calrinex.support.livelet.LiveLetApplication;

/**
 * Loads or downloads images into ImageViews, caching the bitmaps in memory
 * (with a {@link java.lang.ref.SoftReference} overflow cache) and canceling
 * downloads that are no longer needed.
 */

public class ImageDownloader {

    /**
     * Selects how startDownload loads an image; only CORRECT ties a view to its task through a
     * DownloadingDrawable.
     */
    public enum DownloadMode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
    }

    private DownloadMode mode = DownloadMode.CORRECT;

    private String cacheDir = "";
    private String externalCacheDir = "";
    /**
     * Access-ordered LRU of strong bitmap references. Past 10 entries the eldest is moved into
     * softBitmapCache rather than dropped, so the GC may still reclaim it.
     */
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > 10) {
                // Softly reference the bitmap removed from the LRU cache
                softBitmapCache.put(eldest.getKey(), new SoftReference<>(eldest
                        .getValue()));
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * Static, so entries pushed out by any instance are shared across all instances; clearCaches
     * on one instance empties it for every instance.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmapCache = new ConcurrentHashMap<>(
            5);

    private final Handler handler = new Handler();
    private final Runnable clearCacheTask = new Runnable() {
        @Override
        public void run() {
            clearCaches();
        }
    };

    /**
     * URLs that answered with a non-200 status. They are not retried until they fall out of this
     * 30-entry LRU or the caches are cleared.
     */
    private final HashMap<String, String> unavailableUrls = new LinkedHashMap<String, String>(15,
            0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Store up to 30 entries
            return size() > 30;
        }
    };

    /**
     * Downloads the specified image from the Internet and binds it to the
     * provided ImageView. The binding is immediate if the image is found in the
     * cache and will be done asynchronously otherwise. A null bitmap will be
     * associated to the ImageView if an error occurs.
     * 
     * @param url
     *            The URL of the image to download
     * @param imageView
     *            The ImageView to bind the downloaded image to
     */
    public void loadImage(String url,
            final ImageView imageView, int placeholder) {

        // Null and empty URLs return before the view is touched, so any earlier image or
        // placeholder on the view stays.
        if (url == null) {
            AppLog.logWarning("LiveLet.ImageDownloader",
                    "ImageDownloader.download  url == null");
            return;
        }

        if (url.equals(""))
        {
            AppLog.logWarning("LiveLet.ImageDownloader", "ImageDownloader.download  url is empty");
            return;
        }
        
        // Schedule a clean up of the caches
        scheduleCacheClear();

        final Bitmap bitmap = getBitmapFromCache(url);

        if (bitmap == null) {
            // The disk lookup runs on the calling thread and also fills the memory cache on a hit.
            final Bitmap external = getBitmapFromExternalStorage(url);

            if (external == null) {
                startDownload(url, imageView, placeholder);
            } else {
                setBitmapOnView(imageView, external);
            }
        } else {
            // A cache hit must still cancel an older download for this view, or that task could
            // later overwrite the cached image.
            cancelPotentialDownload(url, imageView);
            setBitmapOnView(imageView, bitmap);
        }
    }

    private void addToMemoryCache(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(url, bitmap);
            }
        }
    }

    /**
     * A null URL is only logged; the lookups continue with the null key. The LinkedHashMap accepts
     * it, but ConcurrentHashMap.get throws NullPointerException on a null key.
     */
    public Bitmap getBitmapFromCache(String url) {
        if (url == null)
            AppLog.logDebug("LiveLet.ImageDownloader", "getBitmapFromCache url null");

        synchronized (memoryCache) {
            final Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                // Bitmap found, push to the end
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }

        // The bitmap was not found in our cache, try the soft cache
        if (softBitmapCache == null)
        {
            AppLog.logDebug("LiveLet.ImageDownloader", "getBitmapFromCache sSoftBitmapCache null");
        }

        final SoftReference<Bitmap> bitmapReference = softBitmapCache.get(url);

        Bitmap bitmap = null;
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache
                return bitmap;
            } else {
                // Soft reference has been reclaimed, remove the entry
                softBitmapCache.remove(url);
            }
        }

        return null;

    }

    /**
     * Clears the maps under the same locks that the downloading threads take.
     */
    public void clearCaches() {
        synchronized (memoryCache) {
            memoryCache.clear();
        }
        softBitmapCache.clear();
        synchronized (unavailableUrls) {
            unavailableUrls.clear();
        }
    }

    /**
     * Cancels any pending download of the image associated to the specified
     * view.
     * 
     * @param url
     *            The URL of the image to download
     * @param imageView
     *            The ImageView that is expected to host the image
     * @return Returns true if the current download has been canceled or if
     *         there was no download in progress for this image view. Returns
     *         false if the download in progress deals with the same URL
     */
    private static boolean cancelPotentialDownload(String url,
            ImageView imageView) {
        // Returns false only when this view already has a live task for the same URL, so the
        // caller does not start a duplicate.
        final BitmapDownloadTask downloadTask = findDownloadTask(imageView);

        if (downloadTask != null) {
            final String downloadUrl = downloadTask.url;
            if (downloadUrl == null || !downloadUrl.equals(url)) {
                downloadTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the download task associated with a view, if any.
     * 
     * @param imageView
     *            The ImageView that may host a download in progress
     * @return The download task associated with the view
     */
    private static BitmapDownloadTask findDownloadTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only CORRECT mode puts a DownloadingDrawable on the view; in other modes this finds
            // no task.
            if (drawable instanceof DownloadingDrawable) {
                final DownloadingDrawable downloadedDrawable = (DownloadingDrawable) drawable;
                return downloadedDrawable.getDownloadTask();
            }
        }
        return null;
    }

    /**
     * Starts loading the image for the specified view according to the
     * current download mode.
     */
    private void startDownload(String url, ImageView imageView, int placeholder) {

        if (url == null) {
            System.err.println("ImageDownloader.download  url == null");
            return;
        }

        // Returns early when the same URL is already loading for this view.
        if (!cancelPotentialDownload(url, imageView)) {
            return;
        }

        switch (mode) {
        case NO_ASYNC_TASK:
            // Blocking network call on the calling thread.
            final Bitmap bitmap = getBitmapFromNetwork(url);
            addToMemoryCache(url, bitmap);

            if (imageView != null) {
                setBitmapOnView(imageView, bitmap);
            }
            break;

        case NO_DOWNLOADED_DRAWABLE:
            // Height is in pixels, applied on the UI thread; the view gets no task marker, so
            // later requests cannot cancel this task.
            setPlaceholderHeight(imageView, 156);
            final BitmapDownloadTask task = new BitmapDownloadTask(imageView,
                    placeholder);
            task.execute(url);
            break;

        case CORRECT:
            final BitmapDownloadTask task2 = new BitmapDownloadTask(imageView,
                    placeholder);
            final DownloadingDrawable downloadedDrawable = new DownloadingDrawable(
                    task2);
            if (imageView != null) {
                // The drawable is set through runOnUiThread and may not be on the view yet when
                // the task starts. A loadImage call in that gap does not see the task.
                setDrawableOnView(imageView, downloadedDrawable);
            }
            
            // The thread-pool executor lets several images download in parallel instead of one
            // after another.
            task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            break;
        }
    }

    Bitmap getBitmapFromNetwork(String url) {

        // Also runs on background threads while the UI thread may use the same map, so its lock is
        // taken.
        synchronized (unavailableUrls) {
            if (unavailableUrls.get(url) != null) {
                // Remove and then re-insert to treat as LRU
                unavailableUrls.remove(url);
                unavailableUrls.put(url, url);
                // Item is in unavailable cache, don't download it!!!
                AppLog.logDebug("LiveLet.ImageDownloader", "ImageDownloader url in unavailable cache:" + url);
                return null;
            }
        }

        return downloadBitmap(url);
    }

    /**
     * The actual image downloader, retrieves and decodes an image from the
     * Internet.
     * 
     */
    private Bitmap downloadBitmap(String url) {

        final HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only non-200 responses mark the URL unavailable; I/O and decode failures do not, so
            // those URLs are retried next time.
            if (statusCode != HttpStatus.SC_OK) {
                AppLog.logWarning(
                        "ImageDownloader",
                        "Error " + statusCode
                                + " while retrieving bitmap from " + url);
                synchronized (unavailableUrls) {
                    unavailableUrls.put(url, url);
                }
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    return BitmapFactory.decodeStream(new SkippingInputStream(inputStream));
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Consumes the entity so the connection can be released, even if decoding
                    // threw.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborts the request so the connection is not left half-read.
            getRequest.abort();
            AppLog.logWarning("LiveLet.ImageDownloader",
                    "I/O error while retrieving bitmap from " + url + "\n"
                    + Log.getStackTraceString(e));
        } catch (IllegalStateException e) {
            getRequest.abort();
            AppLog.logWarning("LiveLet.ImageDownloader", "Incorrect URL: " + url);
        } catch (Exception e) {
            getRequest.abort();
            AppLog.logWarning("LiveLet.ImageDownloader",
                    "Error while retrieving bitmap from " + url + "\n"
                    + Log.getStackTraceString(e));
        } finally {
            // Each download has its own client, so its connections are closed with it.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private int placeholderResId;

        private String url;
        private final WeakReference<ImageView> imageViewRef;

        public BitmapDownloadTask(ImageView imageView, int anPlaceholder) {
            imageViewRef = new WeakReference<>(imageView);
            placeholderResId = anPlaceholder;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];

            return getBitmapFromNetwork(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task still caches and saves null; both helpers are passed null here.
            if (isCancelled()) {
                bitmap = null;
            }

            addToMemoryCache(url, bitmap); // Also add to cache
            // Runs on the UI thread. A null bitmap reaches bitmap.compress and throws
            // NullPointerException, unless cacheDir is empty.
            saveToDisk(url, bitmap);

            if (imageViewRef != null) {
                final ImageView imageView = imageViewRef.get();
                final BitmapDownloadTask bitmapDownloadTask = findDownloadTask(imageView);

                // Change bitmap only if this process is still associated with
                // it
                // Or if we don't use any bitmap to task association
                // (NO_DOWNLOADED_DRAWABLE mode)
                if ((BitmapDownloadTask.this == bitmapDownloadTask)
                        || (mode != DownloadMode.CORRECT)) {

                    // A placeholder id of 0 means there is none, so a failure binds a null bitmap
                    // instead.
                    if (bitmap == null && placeholderResId != 0) {
                        setPlaceholderImage(imageView, placeholderResId);
                    } else {
                        setBitmapOnView(imageView, bitmap);
                    }
                }
            }
        }
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download
     * is in progress.
     * 
     * <p>
     * Contains a reference to the actual download task, so that a download task
     * can be stopped if a new binding is required, and makes sure that only the
     * last started download process can bind its result, independently of the
     * download finish order.
     * </p>
     */
    static class DownloadingDrawable extends ColorDrawable {
        /**
         * A weak reference, so the drawable does not keep a finished task alive; getDownloadTask
         * may then return null.
         */
        private final WeakReference<BitmapDownloadTask> downloadTask;

        public DownloadingDrawable(BitmapDownloadTask downloadTask) {
            super(Color.BLACK);
            this.downloadTask = new WeakReference<>(downloadTask);
        }

        public BitmapDownloadTask getDownloadTask() {
            return downloadTask.get();
        }
    }

    private void saveToDisk(String url, Bitmap bitmap) {
        if (cacheDir.equals(""))
            return;

        // Add to file system cache
        String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
        final File file = new File(cacheDir, filename);
        if (!file.exists()) {
            try {
                FileOutputStream out;

                out = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getBitmapFromExternalStorage(String url) {
        // Throws NullPointerException on a null URL. loadImage screens it first; direct callers
        // must do the same.
        if (url.equals(""))
            return null;

        AppLog.logDebug("LiveLet.ImageDownloader",
                "getBitmapFromExternalStorage: URL = " + url);

        // Try to find the cached file in the cache dir
        if (!cacheDir.equals("") && url.startsWith("http://")) {
            AppLog.logDebug("LiveLet.ImageDownloader", "Cerco in: " + cacheDir);
            String filename = url.substring(url.lastIndexOf('/') + 1,
                    url.length());
            File cachedFile = new File(cacheDir, filename);
            if (cachedFile.exists()) {
                // Cached file found
                try {
                    // The stream is never closed. A file that exists but cannot be decoded gives
                    // null, and the lookup then falls through to the next directory.
                    final Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(
                            cachedFile));
                    // add the image to the memory (LRU) cache
                    addToMemoryCache(url, bitmap);
                    return bitmap;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        //Try to find the cached file by full URL
        if (!externalCacheDir.equals("")) {
            AppLog.logDebug("LiveLet.ImageDownloader", "Cerco in: " + externalCacheDir);
            // The full URL, slashes included, is used as a relative path under externalCacheDir.
            File cachedFile = new File(externalCacheDir, url);
            if (cachedFile.exists()) {
                // Cached file found
                try {
                    final Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(
                            cachedFile));
                    // add the image to the memory (LRU) cache
                    addToMemoryCache(url, bitmap);
                    return bitmap;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    static class SkippingInputStream extends FilterInputStream {

        public SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {

            // Example: skip(100) where the source skips 40 and then 0: one byte is read, and the
            // count reaches 41 before looping again.
            long m = 0L;
            while (m < n) {
                long skipped = in.skip(n - m);
                if (skipped == 0L) {
                    // No progress from skip: read a single byte to detect the end of the stream
                    if (read() < 0)
                        break;
                    skipped = 1L;
                }
                m += skipped;
            }
            return m;
        }
    }

    private void scheduleCacheClear() {
        handler.removeCallbacks(clearCacheTask);
        // About 16.7 minutes, in milliseconds.
        handler.postDelayed(clearCacheTask, 1000000);
    }

    private void setPlaceholderImage(final ImageView imageView,
            final int anResId) {
        if (imageView != null) {
            // Results are posted to whichever activity is current, and dropped when none is.
            final Activity activity = LiveLetApplication.getCurrentActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setImageResource(anResId);
                    }
                });
            }
        }
    }

    private void setBitmapOnView(final ImageView imageView,
            final Bitmap bitmap) {
        if (imageView != null) {
            final Activity activity = LiveLetApplication.getCurrentActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    private void setPlaceholderHeight(final ImageView imageView, final int height) {
        if (imageView != null) {
            final Activity activity = LiveLetApplication.getCurrentActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setMinimumHeight(height);
                    }
                });
            }
        }
    }

    private void setDrawableOnView(final ImageView imageView,
            final DownloadingDrawable drawable) {
        if (imageView != null) {
            final Activity activity = LiveLetApplication.getCurrentActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
            }
        }
    }
}
