/*
 * Builds the battery optimization settings screen from its layout and turns widget events into
 * calls on every registered listener. The two switches report their new checked state through
 * onAutomaticReconnectClicked and onSmartEnergySavingClicked, and the two info buttons report
 * plain clicks. Android's OnCheckedChangeListener also fires when a programmatic setChecked call
 * changes the state. So setBatteryOptimizationChecked notifies listeners too whenever it flips a
 * switch. The other methods only change the visibility or enabled state of the widgets.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsBatteryOptimizationViewMvcImpl extends BaseObservableViewMvc<SettingsBatteryOptimizationViewMvc.Listener> implements SettingsBatteryOptimizationViewMvc {
    private Switch swAutomaticReconnect;
    private Switch swSmartEnergySaving;

    private ImageButton ibInfoAutomaticReconnect;
    private ImageButton ibInfoSmartEnergySaving;

    private TextView tvSmartEnergySaving;

    public SettingsBatteryOptimizationViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // Inflates with attachToRoot false, so the caller attaches the root view; the activity
        // passes a null parent and hands the root to setContentView.
        setRootView(inflater.inflate(R.layout.activity_settings_battery_optimization, parent, false));

        swAutomaticReconnect = findViewById(R.id.activity_settings_battery_optimization_automatic_reconnect_sw);
        swSmartEnergySaving = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_sw);
        tvSmartEnergySaving = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_tv);

        ibInfoAutomaticReconnect = findViewById(R.id.activity_settings_battery_optimization_reconnect_info_ib);
        ibInfoSmartEnergySaving = findViewById(R.id.activity_settings_battery_optimization_smart_energy_saving_info_ib);


        // Each change of checked state, whether from the user or from setChecked, is forwarded
        // with its new value to every current listener.
        swAutomaticReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                for (Listener listener : SettingsBatteryOptimizationViewMvcImpl.this.getListeners()) {
                    listener.onAutomaticReconnectClicked(isChecked);

                }
            }
        });
        swSmartEnergySaving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                for (Listener listener : SettingsBatteryOptimizationViewMvcImpl.this.getListeners()) {
                    listener.onSmartEnergySavingClicked(isChecked);

                }
            }
        });
        // Info buttons carry no state, so their listeners get no arguments.
        ibInfoSmartEnergySaving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : SettingsBatteryOptimizationViewMvcImpl.this.getListeners()) {
                    listener.onInfoSmartEnergySavingClicked();

                }
            }
        });
        ibInfoAutomaticReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : SettingsBatteryOptimizationViewMvcImpl.this.getListeners()) {
                    listener.onInfoAutomaticReconnectClicked();

                }
            }
        });

    }


    @Override
    public void showSmartEnergySaving() {
        // Shows the label, switch and info button of the smart energy saving row together.
        tvSmartEnergySaving.setVisibility(View.VISIBLE);
        swSmartEnergySaving.setVisibility(View.VISIBLE);
        ibInfoSmartEnergySaving.setVisibility(View.VISIBLE);
    }
    @Override
    public void hideSmartEnergySaving() {
        // Uses GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        tvSmartEnergySaving.setVisibility(View.GONE);
        swSmartEnergySaving.setVisibility(View.GONE);
        ibInfoSmartEnergySaving.setVisibility(View.GONE);
    }
    @Override
    public void enableSettings() {
        swAutomaticReconnect.setEnabled(true);
        swSmartEnergySaving.setEnabled(true);
    }

    @Override
    public void disableSettings() {
        // Only the two switches change; the info buttons stay clickable while the settings are
        // disabled.
        swAutomaticReconnect.setEnabled(false);
        swSmartEnergySaving.setEnabled(false);
    }

    @Override
    public void setBatteryOptimizationChecked(BatteryOptimizationOptions options, boolean isOn) {
        // An option matching neither case leaves the view unchanged.
        switch (options) {
            case AUTOMATIC_RECONNECT:
                swAutomaticReconnect.setChecked(isOn);
                break;
            case SMART_ENERGY_SAVING:
                swSmartEnergySaving.setChecked(isOn);
                break;
        }
    }

    @Override
    public void disableAutomaticReconnect() {
        // Disables only the reconnect switch and leaves smart energy saving untouched;
        // enableSettings turns it back on.
        swAutomaticReconnect.setEnabled(false);
    }
}
