/*
 * Builds the alarm settings screen from one inflated layout and acts as a two-way bridge. User
 * gestures on its switches, sensitivity bar and buttons become calls on every registered Listener.
 * The presenter-facing methods set visibility, enabled state, checked state and progress on the
 * same widgets. No alarm values are stored in fields; the widgets hold the state, so the two
 * boolean getters read straight from the switches. toggleAlarmOptions and setILIClassicLayout both
 * touch the pre-alarm row, so whichever runs last decides whether it shows.
 */
package de.talrolor.haveltec.ilockit.screens.settings.alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsAlarmViewMvcImpl extends BaseObservableViewMvc<SettingsAlarmViewMvc.Listener> implements SettingsAlarmViewMvc {

    /**
     * Banner shown only while do-not-disturb mode is active. Its button is not among the controls
     * that setDoNotDisturbMode or disableSettings turn off, so it stays usable while the banner is
     * visible.
     */
    private LinearLayout llDoNotDisturbMode;
    private Button btnDeactivateDoNotDisturbMode;
    private Switch swAlarm;
    private Switch swPreAlarm;
    private SeekBar sbAlarmSensibility;
    private Switch swSilentAlarm;
    private ImageButton ibInfoPreAlarm;
    private ImageButton ibInfoAlarm;
    private ImageButton ibInfoSilentAlarm;
    private TextView tvPreAlert;
    private TextView tvAlarmSeinsibility;
    private TextView tvSilentAlarm;
    private TextView tvAlarmSensibilityDescriptionLow;
    private TextView tvAlarmSensibilityDescriptionHigh;

    public SettingsAlarmViewMvcImpl(LayoutInflater inflater, ViewGroup parent){
        // With attachToRoot false, inflate returns this screen's own layout rather than parent;
        // the parent only supplies layout parameters, and adding the root view to it is left to
        // the caller.
        setRootView(inflater.inflate(R.layout.activity_settings_alarm, parent,false));
        llDoNotDisturbMode = findViewById(R.id.do_not_disturb_mode_layout);
        btnDeactivateDoNotDisturbMode = findViewById(R.id.layout_do_not_disturb_mode_btn);
        swAlarm = findViewById(R.id.activity_settings_alarm_sw);
        swPreAlarm = findViewById(R.id.activity_settings_alarm_pre_sw);
        sbAlarmSensibility = findViewById(R.id.activity_settings_alarm_sensibility_sb);
        swSilentAlarm = findViewById(R.id.activity_settings_alarm_silent_sw);
        ibInfoPreAlarm = findViewById(R.id.activity_settings_alarm_info_pre_ib);
        ibInfoAlarm = findViewById(R.id.activity_settings_alarm_info_ib);
        ibInfoSilentAlarm = findViewById(R.id.activity_settings_alarm_info_silent_ib);
        tvPreAlert = findViewById(R.id.activity_settings_alarm_pre_tv);
        tvAlarmSeinsibility = findViewById(R.id.activity_settings_alarm_sensibility_tv);
        tvSilentAlarm = findViewById(R.id.activity_settings_alarm_silent_tv);
        tvAlarmSensibilityDescriptionLow = findViewById(R.id.activity_settings_alarm_sensibility_description_low_tv);
        tvAlarmSensibilityDescriptionHigh = findViewById(R.id.activity_settings_alarm_sensibility_description_high_tv);

        // Android fires this for user taps and also for setChecked calls that change the state. A
        // presenter call to setAlarmOptionsChecked is therefore echoed back to listeners as
        // onAlarmSettingsClicked.
        swAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onAlarmSettingsClicked(isChecked);
                }
            }
        });
        // Only onStopTrackingTouch reports. A drag from 2 to 7 sends a single
        // onAlarmSensibilityChanged(7) when the finger lifts, not one call per step. setProgress
        // from setAlarmSensibilityProgress involves no touch tracking, so it reports nothing.
        sbAlarmSensibility.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(Listener listener : getListeners()){
                    listener.onAlarmSensibilityChanged(seekBar.getProgress());
                }
            }

        });
        swSilentAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onSilentAlarmClicked(isChecked);
                }
            }
        });
        swPreAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onPreAlarmClicked(isChecked);
                }
            }
        });
        // The three info buttons carry no state and no method here disables them, so they keep
        // firing even in do-not-disturb mode.
        ibInfoPreAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoPreAlarmClicked();
                }
            }
        });
        ibInfoAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoAlarmSettingsClicked();
                }
            }
        });
        ibInfoSilentAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoSilentAlarmClicked();
                }
            }
        });
        // This only notifies listeners. The banner stays and the controls stay disabled until some
        // caller runs setDoNotDisturbMode(false).
        btnDeactivateDoNotDisturbMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(Listener listener : getListeners()){
                    listener.onDeactivateDoNotDisturbModeClicked();
                }
            }
        });
    }

    /**
     * The sensitivity, silent alarm and pre-alarm rows show only when the alarm is active and
     * the firmware version is at least 16. For example, firmware 15 with the alarm active hides
     * them all. The hide branch covers every row, including pre-alarm.
     */
    @Override
    public void toggleAlarmOptions(int firmwareVersion, boolean isPlus, boolean isAlarmActive){
        if(isAlarmActive && firmwareVersion >= 16){
            tvAlarmSeinsibility.setVisibility(View.VISIBLE);
            tvSilentAlarm.setVisibility(View.VISIBLE);
            sbAlarmSensibility.setVisibility(View.VISIBLE);
            swSilentAlarm.setVisibility(View.VISIBLE);
            ibInfoSilentAlarm.setVisibility(View.VISIBLE);
            tvAlarmSensibilityDescriptionHigh.setVisibility(View.VISIBLE);
            tvAlarmSensibilityDescriptionLow.setVisibility(View.VISIBLE);
            // When isPlus is false, the pre-alarm views keep whatever visibility they
            // already had. setILIClassicLayout is what hides them.
            if(isPlus){
                swPreAlarm.setVisibility(View.VISIBLE);
                tvPreAlert.setVisibility(View.VISIBLE);
                ibInfoPreAlarm.setVisibility(View.VISIBLE);
            }
        }else {
            // Reached when either condition fails, for example alarm inactive with firmware 20.
            // isPlus is ignored here, so a plus lock also loses its pre-alarm row.
            tvAlarmSeinsibility.setVisibility(View.GONE);
            tvSilentAlarm.setVisibility(View.GONE);
            sbAlarmSensibility.setVisibility(View.GONE);
            swSilentAlarm.setVisibility(View.GONE);
            ibInfoSilentAlarm.setVisibility(View.GONE);
            swPreAlarm.setVisibility(View.GONE);
            tvPreAlert.setVisibility(View.GONE);
            ibInfoPreAlarm.setVisibility(View.GONE);
            tvAlarmSensibilityDescriptionHigh.setVisibility(View.GONE);
            tvAlarmSensibilityDescriptionLow.setVisibility(View.GONE);
        }
    }

    /**
     * Hides only the pre-alarm row. A later toggleAlarmOptions call with isPlus true shows
     * it again.
     */
    @Override
    public void setILIClassicLayout(){
        swPreAlarm.setVisibility(View.GONE);
        tvPreAlert.setVisibility(View.GONE);
        ibInfoPreAlarm.setVisibility(View.GONE);
    }

    /**
     * Touches the same four controls as disableSettings and enableSettings, so the last of these
     * calls wins: setDoNotDisturbMode(false) after disableSettings() re-enables all four. GONE
     * rather than INVISIBLE means the hidden banner takes no layout space.
     */
    @Override
    public void setDoNotDisturbMode(boolean active){
        swAlarm.setEnabled(!active);
        sbAlarmSensibility.setEnabled(!active);
        swSilentAlarm.setEnabled(!active);
        swPreAlarm.setEnabled(!active);
        int visibility = active ? View.VISIBLE : View.GONE;
        llDoNotDisturbMode.setVisibility(visibility);
    }

    /**
     * Changes only the enabled state. Visibility, checked values, bar progress, the info buttons
     * and the banner button are left as they are.
     */
    @Override
    public void disableSettings(){
        swAlarm.setEnabled(false);
        sbAlarmSensibility.setEnabled(false);
        swSilentAlarm.setEnabled(false);
        swPreAlarm.setEnabled(false);
    }

    /**
     * Does not consult do-not-disturb state. After setDoNotDisturbMode(true), this re-enables the
     * controls while the banner is still showing.
     */
    @Override
    public void enableSettings(){
        swAlarm.setEnabled(true);
        sbAlarmSensibility.setEnabled(true);
        swSilentAlarm.setEnabled(true);
        swPreAlarm.setEnabled(true);
    }

    /**
     * setChecked fires the matching switch listener only when the state actually changes. Turning
     * the alarm switch from false to true also calls onAlarmSettingsClicked(true) on every
     * listener, while setting the value it already has fires nothing. Any option not listed in the
     * switch leaves all switches untouched.
     */
    @Override
    public void setAlarmOptionsChecked(AlarmOptions option, boolean checked){
        switch (option){
            case ALARM_SETTINGS: swAlarm.setChecked(checked);
                break;
            case SILENT_ALARM: swSilentAlarm.setChecked(checked);
                break;
            case PRE_ALARM: swPreAlarm.setChecked(checked);
                break;
        }
    }

    @Override
    public void setAlarmSensibilityProgress(int progress){
        // SeekBar clamps progress to its range, so a value above the bar's max shows as max. No
        // listener is called, because reports come only from onStopTrackingTouch.
        sbAlarmSensibility.setProgress(progress);
    }

    @Override
    public boolean isSilentAlarmChecked(){
        // Reflects both the user's last tap and the last setAlarmOptionsChecked call, whichever
        // came later.
        return swSilentAlarm.isChecked();
    }

    @Override
    public boolean isPreAlarmChecked() {
        return swPreAlarm.isChecked();
    }
}
