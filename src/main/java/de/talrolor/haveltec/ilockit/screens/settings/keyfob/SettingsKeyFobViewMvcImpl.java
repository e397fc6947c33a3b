/*
 * Builds the key fob settings screen from one layout and turns each switch change, spinner pick
 * and button click into a call on every registered listener. It also lets the controller preset
 * the switches, the interval and the plus fob details, and show or hide whole sections. The
 * spinner is tied to intervalValues by position: the displayed entries come from one resource
 * array and the reported numbers from another. selectedInterval remembers the last position so
 * that a repeated position is dropped. Controller calls and widget events meet only in that field
 * and in the switches' checked state.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * View for the key fob settings. The automatic mode switch shows or hides its sub options only
 * through the controller. The interval spinner reports a value only when the user picks another
 * entry, not when it is preset.
 */
public class SettingsKeyFobViewMvcImpl extends BaseObservableViewMvc<SettingsKeyFobViewMvc.Listener> implements SettingsKeyFobViewMvc {

    private LinearLayout llClassic;
    private LinearLayout llAutomaticReconnect;
    private LinearLayout llPlus;
    private Switch swAutomaticReconnect;
    private Switch swAutomaticOpening;
    private Switch swAutomaticClosing;
    private Spinner spReconnectInterval;
    private Button btnPairNewKeyFob;
    private Button btnFirmwareUpdate;
    private ProgressBar progressBar;
    private TextView tvPlusSerial;
    private TextView tvPlusFirmware;
    /**
     * Interval values are read from resources once, and index i is the value behind spinner entry
     * i. The entries array and this array therefore need the same length and order, or a pick past
     * the end of this one throws ArrayIndexOutOfBoundsException.
     */
    private int[] intervalValues;
    /**
     * Position last selected or preset. -1 means none yet, so the first selection is reported
     * unless setAutomaticReconnectSpinnerAdapter has set this field first.
     */
    private int selectedInterval = -1;

    public SettingsKeyFobViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout parameters, and the inflated view
        // is handed to setRootView instead of being added to the parent.
        setRootView(inflater.inflate(R.layout.activity_settings_key_fob, parent, false));
        intervalValues = getContext().getResources().getIntArray(R.array.settings_key_fob_reconnect_interval_values);

        llClassic = findViewById(R.id.activity_settings_key_fob_classic_layout);
        llAutomaticReconnect = findViewById(R.id.activity_settings_key_fob_automatic_reconnect_layout);
        llPlus = findViewById(R.id.activity_settings_key_fob_plus_layout);
        swAutomaticReconnect = findViewById(R.id.activity_settings_key_fob_auto_mode_sw);
        swAutomaticOpening = findViewById(R.id.activity_settings_key_fob_auto_open_sw);
        swAutomaticClosing = findViewById(R.id.activity_settings_key_fob_auto_close_sw);
        spReconnectInterval = findViewById(R.id.activity_settings_key_fob_reconnect_interval_sp);
        btnPairNewKeyFob = findViewById(R.id.activity_settings_key_fob_pair_new_key_fob_btn);
        btnFirmwareUpdate = findViewById(R.id.activity_settings_key_fob_firmware_update_btn);
        progressBar = findViewById(R.id.activity_settings_key_fob_progress);
        tvPlusSerial = findViewById(R.id.activity_settings_key_fob_plus_serial_tv);
        tvPlusFirmware = findViewById(R.id.activity_settings_key_fob_plus_firmware_tv);
        ImageButton ibInfoAutomaticReconnect = findViewById(R.id.activity_settings_key_fob_info_auto_mode_ib);
        ImageButton ibInfoReconnectInterval = findViewById(R.id.activity_settings_key_fob_info_reconnect_interval_ib);

        // setChecked also fires this listener when the state changes, so presets from
        // setKeyFobClassicOptions reach listeners just as taps do.
        swAutomaticReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Listener listener : getListeners()) {
                    listener.onAutomaticReconnectClicked(isChecked);
                }
            }
        });
        swAutomaticOpening.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Listener listener : getListeners()) {
                    listener.onAutomaticOpeningClicked(isChecked);
                }
            }
        });
        swAutomaticClosing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Listener listener : getListeners()) {
                    listener.onAutomaticClosingClicked(isChecked);
                }
            }
        });
        spReconnectInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // With selectedInterval at 2, a callback for position 2 returns here. Picking
                // position 3 stores 3 and sends intervalValues[3].
                if (position == selectedInterval) {
                    return;
                }
                selectedInterval = position;
                for (Listener listener : getListeners()) {
                    listener.onAutomaticReconnectIntervallChanged(intervalValues[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ibInfoAutomaticReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onInfoAutomaticReconnectClicked();
                }
            }
        });
        ibInfoReconnectInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onInfoAutomaticReconnectIntervallClicked();
                }
            }
        });
        btnPairNewKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onPairNewKeyFobClicked();
                }
            }
        });
        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onFirmwareUpdateClicked();
                }
            }
        });
    }

    /**
     * Selects the entry holding the current interval, or the first one when no entry holds it.
     */
    @Override
    public void setAutomaticReconnectSpinnerAdapter(int currentInterval) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.settings_key_fob_reconnect_interval_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spReconnectInterval.setAdapter(adapter);
        // Falls back to position 0. The loop has no break, so if the value occurs twice the last
        // matching index wins: values {5, 10, 5} with currentInterval 5 give 2, and with 7 they
        // give 0.
        selectedInterval = 0;
        for (int i = 0; i < intervalValues.length; i++) {
            if (intervalValues[i] == currentInterval) {
                selectedInterval = i;
            }
        }
        // selectedInterval is set before setSelection, so the selection callback that follows sees
        // the same position and sends nothing.
        spReconnectInterval.setSelection(selectedInterval);
    }

    @Override
    public void setKeyFobClassicOptions(KeyFobClassicOptions option, boolean checked) {
        // There is no default branch, so an option outside these three cases changes nothing.
        switch (option) {
            case AUTOMATIC_RECONNECT:
                swAutomaticReconnect.setChecked(checked);
                break;
            case AUTOMATIC_OPENING:
                swAutomaticOpening.setChecked(checked);
                break;
            case AUTOMATIC_CLOSING:
                swAutomaticClosing.setChecked(checked);
                break;
        }
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showKeyFobPlusSettings(int serial, byte firmware) {
        tvPlusSerial.setText(String.valueOf(serial));
        // & 0xFF reads the byte as unsigned, so a firmware byte of -56 (0xC8) is shown as 200
        // rather than as a negative number.
        tvPlusFirmware.setText(String.valueOf(firmware & 0xFF));
        // This is the only place the plus section is made visible; nothing in this class hides it
        // again.
        llPlus.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAutomticReconnect() {
        // GONE rather than INVISIBLE, so the sub options also give up their space in the layout.
        llAutomaticReconnect.setVisibility(View.GONE);
    }

    @Override
    public void showAutomaticReconnect() {
        llAutomaticReconnect.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the classic fob settings. Pairing a fob and the plus fob stay available.
     */
    @Override
    public void hide() {
        llClassic.setVisibility(View.GONE);
    }

    @Override
    public void disableSettings() {
        // Only the switches, the spinner and the two action buttons are disabled; the two info
        // buttons stay clickable.
        swAutomaticReconnect.setEnabled(false);
        swAutomaticOpening.setEnabled(false);
        swAutomaticClosing.setEnabled(false);
        spReconnectInterval.setEnabled(false);
        btnPairNewKeyFob.setEnabled(false);
        btnFirmwareUpdate.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        swAutomaticReconnect.setEnabled(true);
        swAutomaticOpening.setEnabled(true);
        swAutomaticClosing.setEnabled(true);
        spReconnectInterval.setEnabled(true);
        btnPairNewKeyFob.setEnabled(true);
        btnFirmwareUpdate.setEnabled(true);
    }
}
