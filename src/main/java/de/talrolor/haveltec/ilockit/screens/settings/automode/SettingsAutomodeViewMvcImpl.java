/*
 * Builds the auto-mode settings screen, which has one switch and one distance bar each for
 * automatic opening and closing. User input is forwarded to every registered Listener, and setters
 * cover visibility, enabled state, checked state and bar values. Each AutomodeOptions value
 * selects its own group of views in toggleAutoModeOptions and setAutomodeChecked, so the two sides
 * never affect each other. Distances live only in the seek bars and are read back through the two
 * getters. The do-not-disturb banner and the enable/disable methods drive the same four controls,
 * so the most recent call decides whether they accept input.
 */
package de.talrolor.haveltec.ilockit.screens.settings.automode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsAutomodeViewMvcImpl extends BaseObservableViewMvc<SettingsAutomodeViewMvc.Listener> implements SettingsAutomodeViewMvc {

    /**
     * Banner visible only in do-not-disturb mode. Its button, like the info buttons, is never
     * disabled here, so it works while the other controls are locked.
     */
    private LinearLayout llDoNotDisturbMode;
    private Button btnDeactivateDoNotDisturbMode;
    private ImageView ivOpen;
    private ImageView ivClose;
    private Switch swAutoOpen;
    private Switch swAutoClose;
    private SeekBar sbOpen;
    private SeekBar sbClose;
    private ImageButton ibInfoAutomodeOpen;
    private ImageButton ibInforAutomodeClose;
    private TextView tvOpenDistance;
    private TextView tvCloseDistance;
    private TextView tvUnlockDistanceDescriptionNear;
    private TextView tvUnlockDistanceDescriptionFar;
    private TextView tvLockDistanceDescriptionNear;
    private TextView tvLockDistanceDescriptionFar;

    public SettingsAutomodeViewMvcImpl(LayoutInflater inflater, ViewGroup parent){
        // attachToRoot is false, so the returned view is this screen's layout and not parent.
        setRootView(inflater.inflate(R.layout.activity_settings_automode, parent, false));
        llDoNotDisturbMode = findViewById(R.id.do_not_disturb_mode_layout);
        btnDeactivateDoNotDisturbMode = findViewById(R.id.layout_do_not_disturb_mode_btn);

        // These two images have no listener; they only show and hide together with their distance
        // group in toggleAutoModeOptions.
        ivOpen = findViewById(R.id.activity_settings_automode_distance_unlock_iv);
        ivClose = findViewById(R.id.activity_settings_automode_distance_lock_iv);

        swAutoOpen = findViewById(R.id.activity_settings_automode_open_sw);
        swAutoClose = findViewById(R.id.activity_settings_automode_close_sw);
        sbOpen = findViewById(R.id.activity_settings_automode_open_distance_sb);
        sbClose = findViewById(R.id.activity_settings_automode_close_distance_sb);
        ibInfoAutomodeOpen = findViewById(R.id.activity_settings_automode_info_open_ib);
        ibInforAutomodeClose = findViewById(R.id.activity_settings_automode_info_close_ib);
        tvOpenDistance = findViewById(R.id.activity_settings_automode_open_distance_tv);
        tvCloseDistance = findViewById(R.id.activity_settings_automode_close_distance_tv);
        tvUnlockDistanceDescriptionNear = findViewById(R.id.activity_settings_automode_unlock_distance_description_near_tv);
        tvUnlockDistanceDescriptionFar = findViewById(R.id.activity_settings_automode_unlock_distance_description_far_tv);
        tvLockDistanceDescriptionNear = findViewById(R.id.activity_settings_automode_lock_distance_description_near_tv);
        tvLockDistanceDescriptionFar = findViewById(R.id.activity_settings_automode_lock_distance_description_far_tv);


        // Fires for taps and for setAutomodeChecked calls that change the state, so a presenter
        // update is echoed back as onAutomodeOpenClicked.
        swAutoOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onAutomodeOpenClicked(isChecked);
                }
            }
        });
        swAutoClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for(Listener listener : getListeners()){
                    listener.onAutomodeCloseClicked(isChecked);
                }
            }
        });
        // Reports only when the finger lifts, with the final progress. Dragging through several
        // values yields one onAutomodeOpenDistanceChanged call, and programmatic setProgress
        // yields none.
        sbOpen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(Listener listener : getListeners()){
                    listener.onAutomodeOpenDistanceChanged(seekBar.getProgress());
                }
            }

        });
        // Same single report on release as the open bar, sent as onAutomodeCloseDistanceChanged.
        sbClose.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for(Listener listener : getListeners()){
                    listener.onAutomodeCloseDistanceChanged(seekBar.getProgress());
                }
            }
        });
        // Stateless info buttons. Neither disableSettings nor do-not-disturb mode disables them.
        ibInfoAutomodeOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoAutomodeOpenClicked();
                }
            }
        });
        ibInforAutomodeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onInfoAutomodeCloseClicked();
                }
            }
        });
        btnDeactivateDoNotDisturbMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(Listener listener : getListeners()){
                    listener.onDeactivateDoNotDisturbModeClicked();
                }
            }
        });

    }

    @Override
    public void toggleAutoModeOptions(AutomodeOptions autoMode, boolean isVisible){
        // Each branch changes only its own five views. For example, OPEN with false hides the open
        // label, bar, image and both near/far texts, while the close group keeps whatever
        // visibility it had. A null autoMode makes the enum switch throw NullPointerException.
        switch (autoMode){
            case OPEN:
                if(isVisible){
                    tvOpenDistance.setVisibility(View.VISIBLE);
                    sbOpen.setVisibility(View.VISIBLE);
                    ivOpen.setVisibility(View.VISIBLE);
                    tvUnlockDistanceDescriptionFar.setVisibility(View.VISIBLE);
                    tvUnlockDistanceDescriptionNear.setVisibility(View.VISIBLE);
                }else {
                    tvOpenDistance.setVisibility(View.GONE);
                    sbOpen.setVisibility(View.GONE);
                    ivOpen.setVisibility(View.GONE);
                    tvUnlockDistanceDescriptionFar.setVisibility(View.GONE);
                    tvUnlockDistanceDescriptionNear.setVisibility(View.GONE);
                }
                break;
            case CLOSE:
                if(isVisible){
                    tvCloseDistance.setVisibility(View.VISIBLE);
                    sbClose.setVisibility(View.VISIBLE);
                    ivClose.setVisibility(View.VISIBLE);
                    tvLockDistanceDescriptionFar.setVisibility(View.VISIBLE);
                    tvLockDistanceDescriptionNear.setVisibility(View.VISIBLE);
                }else {
                    tvCloseDistance.setVisibility(View.GONE);
                    sbClose.setVisibility(View.GONE);
                    ivClose.setVisibility(View.GONE);
                    tvLockDistanceDescriptionFar.setVisibility(View.GONE);
                    tvLockDistanceDescriptionNear.setVisibility(View.GONE);

                }
                break;
        }
    }

    /**
     * The last of this, disableSettings and enableSettings wins for the four controls.
     * setDoNotDisturbMode(false) re-enables them even after disableSettings. GONE frees the
     * banner's space.
     */
    @Override
    public void setDoNotDisturbMode(boolean active){
        swAutoOpen.setEnabled(!active);
        sbOpen.setEnabled(!active);
        swAutoClose.setEnabled(!active);
        sbClose.setEnabled(!active);
        int visibility = active ? View.VISIBLE : View.GONE;
        llDoNotDisturbMode.setVisibility(visibility);
    }

    @Override
    public void disableSettings(){
        swAutoOpen.setEnabled(false);
        sbOpen.setEnabled(false);
        swAutoClose.setEnabled(false);
        sbClose.setEnabled(false);
    }

    /**
     * Ignores do-not-disturb state, so after setDoNotDisturbMode(true) it unlocks the controls
     * while the banner still shows.
     */
    @Override
    public void enableSettings() {
        swAutoOpen.setEnabled(true);
        sbOpen.setEnabled(true);
        swAutoClose.setEnabled(true);
        sbClose.setEnabled(true);
    }


    @Override
    public void setAutomodeChecked(AutomodeOptions autoMode, boolean checked){
        // CLOSE is the last case, so its missing break lets nothing fall through. Either call
        // fires that switch's listener if the state changes.
        switch (autoMode){
            case OPEN: swAutoOpen.setChecked(checked);
            break;
            case CLOSE: swAutoClose.setChecked(checked);
        }
    }

    @Override
    public void setAutomodeOpenDistanceMax(int max) {
        // Only the open bar's max can be changed through this view. SeekBar lowers the current
        // progress to a smaller max and does not restore it when the max grows again. With max 10,
        // setting progress 15 shows 10, so the max has to be set before
        // setAutomodeOpenDistanceProgress for the value to survive.
        sbOpen.setMax(max);
    }

    @Override
    public void setAutomodeOpenDistanceProgress(int progress) {
        sbOpen.setProgress(progress);
    }

    @Override
    public void setAutomodeCloseDistanceProgress(int progress) {
        // Clamped against whatever max the close bar already has, and no listener is called.
        sbClose.setProgress(progress);
    }

    @Override
    public int getAutomodeOpenDistance(){
        // Returns the user's last drag result or the last setter value, whichever came later,
        // after clamping to the bar's range.
        return sbOpen.getProgress();
    }

    @Override
    public int getAutomodeCloseDistance(){
        return sbClose.getProgress();
    }

}
