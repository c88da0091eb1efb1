/*
 * Checks two things about a separate package whose name is fixed in the code: whether the system
 * exempts it from battery optimization, and whether it is installed at all.
 */
package net.calrinex.support.livelet.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import net.calrinex.support.livelet.LiveLetApplication;

public abstract class BatteryUtils {
	
    public static boolean isBatteryOptimizationIgnored(Activity activity, String pkgName) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(pkgName);
    }

    public static boolean isMouseControlBatteryIgnored(Activity activity) {
           return isBatteryOptimizationIgnored(activity, "net.calrinex.support.mousecontrol");
    }

    public static boolean isMouseControlInstalled(){
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false; the application context is used, so no activity is
            // needed here.
            LiveLetApplication.getContext().getPackageManager().getPackageInfo("net.calrinex.support.mousecontrol", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
