package net.calrinex.support.livelet.managers;

import android.os.Build;

public class InfoUpdateManager
{
	/**
	 * The device's manufacturer and model, e.g. "Google Pixel 8".
	 */
	public static String getDeviceName()
	{
		// Joined by one space; the model is not checked for a repeated maker.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
