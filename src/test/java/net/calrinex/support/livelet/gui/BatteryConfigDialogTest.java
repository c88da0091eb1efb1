/*
 * Checks the battery-optimization dialog in two setups: the app not exempt with no plugin package,
 * and the app exempt with the plugin installed. open sets up the shadow power manager and package
 * manager before building MainActivity. It then shows its own dialog and idles the main looper so
 * the dialog's view exists. led reports which drawable resource an image view was given, so the
 * status colours can be compared as resource ids.
 */
package net.calrinex.support.livelet.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import net.calrinex.support.livelet.R;

@RunWith(RobolectricTestRunner.class)
public class BatteryConfigDialogTest {
    private static final String PLUGIN = "net.calrinex.support.mousecontrol";
    private MainActivity activity;

    private View open(boolean exempt, boolean plugin) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        power.setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
        // The plugin is marked exempt in both tests, so whenever it is installed its LED is
        // expected to be green.
        power.setIgnoringBatteryOptimizations(PLUGIN, true);
        if (plugin) {
            PackageInfo info = new PackageInfo();
            info.packageName = PLUGIN;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A separate instance under the tag test, apart from any dialog the activity opens in
        // onCreate, so the dismissal check sees only this one.
        BatteryConfigDialog dialog = new BatteryConfigDialog();
        dialog.show(activity.getSupportFragmentManager(), "test");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    private int led(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notExemptWithoutPlugin() {
        View view = open(false, false);
        // Yellow marks an app that is not exempt, and without the plugin its section stays hidden.
        assertEquals(R.drawable.led_yellow, led(view, R.id.general_battery_status));
        assertEquals(View.GONE, view.findViewById(R.id.plugin_box).getVisibility());

        view.findViewById(R.id.general_battery).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The info entry opens a view intent to a help document instead of the settings screen.
        view.findViewById(R.id.battery_info).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.support-portal.example/download/docs/IT_Ottimizzazione_Batteria_Android.pdf", help.getDataString());

        view.findViewById(R.id.button).performClick();
        // Idling runs the dismissal, so the fragment is gone from the manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("test"));
    }

    @Test
    public void exemptWithPlugin() {
        View view = open(true, true);
        assertEquals(R.drawable.led_green, led(view, R.id.general_battery_status));
        assertEquals(View.VISIBLE, view.findViewById(R.id.plugin_box).getVisibility());
        assertEquals(R.drawable.led_green, led(view, R.id.plugin_battery_status));
        view.findViewById(R.id.plugin_battery).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
