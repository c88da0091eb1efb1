/*
 * Dialog showing, with a green or yellow LED for each, whether the app is exempt from battery
 * optimization and, when BatteryUtils.isMouseControlInstalled reports it, whether the plugin is
 * exempt too. Tapping either row opens the system battery optimization settings. When the user
 * comes back, onResume reads both states again and repaints the LEDs. The last painted states are
 * cached in fields, so an LED is redrawn only when its value changes.
 */
package net.calrinex.support.livelet.gui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.utils.BatteryUtils;

public class BatteryConfigDialog extends DialogFragment {
    public static String TAG = "BatteryConfigDialog";
    /**
     * These start false, so a first reading of false does not call setStatusLed and the LED keeps
     * what the layout shows.
     */
    private boolean generalBatteryOk = false;
    private boolean pluginBatteryOk = false;
    private boolean hasPluginBattery = false;

    private void openBatterySettings(){
        Intent intent = new Intent();
        // Opens the system list of optimization exemptions, where the user changes the setting; no
        // per-app request is made.
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    private void setStatusLed(ImageView iv, boolean ok) {
        int res = ok ? R.drawable.led_green : R.drawable.led_yellow;
        iv.setImageResource(res);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run without a view; refreshBatteryStatus reads from getView() and would fail on
        // null.
        if (getView() == null)
            return;

        // Aggiorna lo status
        refreshBatteryStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Verifica se il dispositivo ha 2 batterie distinte
        hasPluginBattery = BatteryUtils.isMouseControlInstalled();
        // Only when the plugin is installed is its box made visible and, in refreshBatteryStatus,
        // its status checked.
        if (hasPluginBattery) {
            LinearLayout ll = view.findViewById(R.id.plugin_box);

            if (ll != null)
                ll.setVisibility(View.VISIBLE);
        }

        // Mette il link all'help
        TextView tv = view.findViewById(R.id.battery_info);

        // Evidenzia il testo come un link
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        tv.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.support-portal.example/download/docs/IT_Ottimizzazione_Batteria_Android.pdf")));
         });

        // Both rows open the same settings screen.
        RelativeLayout rl = view.findViewById(R.id.general_battery);
        rl.setOnClickListener(v -> {openBatterySettings();});

        rl = view.findViewById(R.id.plugin_battery);
        rl.setOnClickListener(v -> {openBatterySettings();});

        // Aggiorna lo stato
        refreshBatteryStatus();

        // Pulsante
        Button button = view.findViewById(R.id.button);
        button.setOnClickListener(v -> {
            dismiss();
        });
    }

    /**
     * Must only be called while getView() is non-null, since it looks the LED views up there.
     */
    void refreshBatteryStatus() {
        // Batteria generica
        boolean ok = BatteryUtils.isBatteryOptimizationIgnored(getActivity(), getActivity().getPackageName());
        ImageView statusView = getView().findViewById(R.id.general_battery_status);

        // Example: cached false and a reading of true set the field to true and turn the LED
        // green; a later identical reading changes nothing.
        if (statusView != null && ok != generalBatteryOk) {
            generalBatteryOk = ok;
            setStatusLed(statusView, generalBatteryOk);
        }

        // Batteria aggiuntiva
        if (hasPluginBattery) {
            // This is skipped when there is no plugin battery, so pluginBatteryOk then stays
            // false.
            ok = BatteryUtils.isMouseControlBatteryIgnored(getActivity());

            statusView = getView().findViewById(R.id.plugin_battery_status);

            if (statusView != null && ok != pluginBatteryOk) {
                pluginBatteryOk = ok;
                setStatusLed(statusView, pluginBatteryOk);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the dialog framework adds
        // it.
        return inflater.inflate(R.layout.dialog_battery_config, container, false);
    }
}
