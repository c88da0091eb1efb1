/*
 * A singleton that maps the app's permission request codes to Android permission names and
 * rationale text. It also queues codes so that only one request is active at a time.
 * enqueueRequest reports whether the new code is the only one waiting and so should be asked for
 * now. completeRequest drops the finished head and returns the next code. notifyFileAccess passes
 * a grant for code 8 on to the registered listener.
 */
package net.calrinex.support.livelet.managers;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import net.calrinex.support.livelet.R;

public class PermissionsManager
{
	public interface PermissionsListener
	{
		void onFileAccessGranted();
	}

	/**
	 * FIFO of request codes; its head is the request currently being asked for.
	 */
	Queue<Integer> pendingRequests = new LinkedList<>();
	private static PermissionsManager instance;
	private PermissionsListener listener;

	public static synchronized PermissionsManager getInstance()
	{
		if (instance == null)
			instance = new PermissionsManager();

		return instance;
	}

	private String getStringResource(Context context, int id)
	{
		return context.getString(id);
	}

	/**
	 * Codes 5 to 8 map to one or two permissions, and any other code gives an empty array. For
	 * example, 8 gives READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
	 */
	public String[] getPermissions(int permissionRequestCode)
	{
		ArrayList<String> permissionsArray = new ArrayList<>(1);

		switch (permissionRequestCode)
		{
			case 5:
				permissionsArray.add(Manifest.permission.POST_NOTIFICATIONS);
				break;

			case 6:
				permissionsArray.add(Manifest.permission.RECORD_AUDIO);
				break;

			case 7:
				permissionsArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				break;

			case 8:
				permissionsArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				permissionsArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
		}

		return permissionsArray.toArray(new String[permissionsArray.size()]);
	}

	/**
	 * Only codes 5 and 8 have rationale text; every other code, including 6 and 7, returns "".
	 */
	public String getRationale(Context context, int permissionRequestCode)
	{
		switch (permissionRequestCode)
		{
			case 5:
				return getStringResource(context, R.string.permission_rationale_postnotification);
			case 8:
				return getStringResource(context, R.string.permission_rationale_filetransfer);
		}

		return "";
	}

	/**
	 * Does nothing when no listener is set or the code is not 8.
	 */
	public void notifyFileAccess(int permissionRequestCode)
	{
		if (listener == null)
			return;

		if (permissionRequestCode == 8)
			listener.onFileAccessGranted();
	}

	/**
	 * Removes the head only if it matches the code, then returns the next code to ask for, or -1
	 * when the queue is empty. An empty queue makes peek return null, and unboxing it then
	 * throws.
	 */
	public int completeRequest(int permissionRequestCode)
	{
		if (permissionRequestCode == pendingRequests.peek())
			pendingRequests.remove();

		if (pendingRequests.isEmpty())
			return -1;

		return pendingRequests.peek();
	}

	/**
	 * Example: with an empty queue, enqueueRequest(6) makes the size 1 and returns true.
	 * enqueueRequest(8) then returns false, and 8 is what completeRequest(6) returns later.
	 */
	public boolean enqueueRequest(int permissionRequestCode)
	{
		pendingRequests.add(permissionRequestCode);
		return (pendingRequests.size() == 1);
	}

	public void setListener(PermissionsListener listener)
	{
		try
		{
			this.listener = listener;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(listener.toString()
			                             + " must implement OnPermissionsManagerListener");
		}
	}
}
