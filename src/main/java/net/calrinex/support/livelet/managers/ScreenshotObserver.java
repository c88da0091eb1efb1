/*
 * Reports new screenshot images to a ScreenshotListener, each path at most once in a row.
 * startWatching registers a ContentObserver on the external MediaStore images collection. Each
 * change looks up the file path for the changed URI, and processPath forwards it only if the path
 * contains "screenshots" in any case and differs from the last path reported. The context is held
 * through a WeakReference, so the steps that need it do nothing once it has been collected.
 */
package net.calrinex.support.livelet.managers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.lang.ref.WeakReference;

import net.calrinex.support.livelet.utils.AppLog;

public class ScreenshotObserver
{
	private static final String screenshotDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Screenshots";
	/**
	 * Used as a prefix test, so URIs of single items inside the external images collection pass
	 * and other change URIs are ignored.
	 */
	private static final String mediaUriPrefix = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();

	private static final String[] projection = new String[]
	{
			MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED
	};

	/**
	 * The last path sent to the listener, compared case-insensitively so that repeated
	 * notifications for the same file are reported only once.
	 */
	private String lastPath = null;
	private WeakReference<Context> contextRef;//弱引用，当系统内存不足时该object会被回收
	private FileObserver fileObserver = new FileObserver(screenshotDir, FileObserver.CREATE | FileObserver.CLOSE_WRITE)
	{

		@Override
		public void onEvent(int event, String path)
		{
			AppLog.logDebug("ScreenshotObserver", String.format("Detected new file added %s", path));

			if (path == null || event != FileObserver.CLOSE_WRITE)
				AppLog.logDebug("ScreenshotObserver", "Don't care.");
			else
				handleNewFile(path);
		}
	};
	private ScreenshotListener listener;

	/**
	 * new Handler() binds to the looper of the thread that constructs this object, so construction
	 * needs a looper thread, and onChange is delivered there.
	 */
	private ContentObserver contentObserver = new ContentObserver(new Handler())
	{
		@Override
		public boolean deliverSelfNotifications()
		{
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			super.onChange(selfChange, uri);

			// The context may already be collected; queryImagePath then returns null and
			// processPath drops the event.
			String path = queryImagePath(contextRef.get(), uri);
			processPath(path, uri);
		}
	};


	public ScreenshotObserver(Context context, ScreenshotListener listener)
	{
		contextRef = new WeakReference<>(context);
		this.listener = listener;
	}

	private String queryImagePath(Context context, Uri uri)
	{
		if (context == null)
			return null;

		if (!uri.toString().startsWith(mediaUriPrefix))
			return null; // If the change wasn't a new image, ignore it.

		String path = null;
		Cursor cursor = null;

		try
		{
			// Sorted by DATE_ADDED descending, so when the URI matches several rows, the newest
			// image is read first.
			cursor = context.getContentResolver().query(
					uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null && cursor.moveToFirst())
			{
				cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}
		finally
		{
			// Closed in finally so the cursor is released even if reading a column throws.
			if (cursor != null)
				cursor.close();
		}

		return path;
	}




	/**
	 * FileObserver detects OS' screenshot images.
	 * ContentObserver detects any images added to the gallery.
	 *
	 * @param filename path + name of the new file
	 */
	private void handleNewFile(final String filename)
	{
		processPath(filename, null);
	}

	private void processPath(final String path, Uri uri)
	{
		if (path == null)
			return;

		// For example, "/storage/Pictures/Screenshots/a.png" passes and
		// "/storage/DCIM/Camera/b.jpg" is dropped.
		if (!path.toLowerCase().contains("screenshots"))
			return;

		if (path.equalsIgnoreCase(lastPath))
		{
			AppLog.logDebug("ScreenshotObserver", "Screenshot already captured. (file = " + lastPath + ")");
			return;
		}

		// Recorded before the listener is called, so a later event for the same path is dropped.
		this.lastPath = path;
		listener.onScreenshotCaptured(path, uri);
		AppLog.logDebug("ScreenshotObserver", "Sent event to listener.");
	}

	public void startWatching()
	{
		Context context = contextRef.get();
		if (context == null)
			return;

		Uri path = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		AppLog.logDebug("ScreenshotObserver", "Path: " + path.toString());
		// notifyForDescendants is true, so changes to individual image URIs under the collection
		// are delivered, not only changes to the collection URI itself.
		context.getContentResolver().registerContentObserver(path, true, contentObserver);

		AppLog.logDebug("ScreenshotObserver", "Start Watching.");
	}

	public void stopWatching()
	{
		Context context = contextRef.get();
		if (context == null)
			return;

		// Unregisters the same observer instance that startWatching registered; it does nothing if
		// the context has been collected.
		context.getContentResolver().unregisterContentObserver(contentObserver);
		AppLog.logDebug("ScreenshotObserver", "Stop Watching.");
	}

	public interface ScreenshotListener
	{

		/**
		 * This method is called when a new screenshot has been added to an Images provider.
		 *
		 * @param imagePath The absolute path of the image provided within the
		 *                  <code>MediaStore.Images</code> content provider.
		 * @param imageUri  The URI of the image provided by the <code>MediaStore.Images</code>
		 *                  content provider.
		 */

		void onScreenshotCaptured(String imagePath, Uri imageUri);
	}


}
