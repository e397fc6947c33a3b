/*
 * Wraps the sound-settings layout as a passive view that forwards user input to listeners and
 * exposes setters for the screen's state. The constructor inflates the layout, caches every view
 * it needs, and installs click and toggle handlers. Each handler loops over the currently
 * registered listeners and calls the matching Listener method. The public methods change only what
 * is shown: checked state, enabled state, the do-not-disturb banner, and whether sound rows are
 * hidden. They hold no state beyond the cached views, so the controller decides what to show.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sounds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsSoundsViewMvcImpl extends BaseObservableViewMvc<SettingsSoundsViewMvc.Listener> implements
        SettingsSoundsViewMvc {

    /**
     * Each view is looked up once in the constructor and kept for the life of this object. The
     * switches and buttons carry user input, while the text views and separators are only touched
     * to hide rows.
     */
    private Switch swWarningSound;
    private Switch swClosingSound;
    private Switch swOpeningSound;
    private Button btnDeactivateDoNotDisturbMode;
    private LinearLayout llDoNotDisturbMode;
    private ImageButton ibInfoWarningSound;
    private ImageButton ibInfoClosingSound;
    private ImageButton ibInfoOpeningSound;
    private TextView tvWarningSound;
    private ImageView ivSeperatorWarning;
    private TextView tvClosingSound;
    private TextView tvOpeningSound;
    private ImageView ivSeperatorOpening;

    /**
     * The layout is inflated with attachToRoot false, so parent only supplies layout parameters
     * and may be null; whoever calls getRootView must attach the root.
     */
    public SettingsSoundsViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_settings_sounds, parent, false));

        llDoNotDisturbMode = findViewById(R.id.do_not_disturb_mode_layout);
        btnDeactivateDoNotDisturbMode = findViewById(R.id.layout_do_not_disturb_mode_btn);
        swClosingSound = findViewById(R.id.activity_settings_sounds_closing_sw);
        swOpeningSound = findViewById(R.id.activity_settings_sounds_opening_sw);
        swWarningSound = findViewById(R.id.activity_settings_sounds_warning_sw);
        ibInfoOpeningSound = findViewById(R.id.activity_settings_sounds_info_opening_ib);
        ibInfoClosingSound = findViewById(R.id.activity_settings_sounds_info_closing_ib);
        ibInfoWarningSound = findViewById(R.id.activity_settings_sounds_info_warning_ib);
        tvWarningSound = findViewById(R.id.activity_settings_sounds_warning_tv);
        ivSeperatorWarning = findViewById(R.id.activity_settings_sounds_seperator_2);
        tvClosingSound = findViewById(R.id.activity_settings_sounds_closing_tv);
        tvOpeningSound = findViewById(R.id.activity_settings_sounds_opening_tv);
        ivSeperatorOpening = findViewById(R.id.activity_settings_sounds_seperator_3);

        // Each switch sends its new checked state to every registered listener, in the order
        // getListeners returns them; with no listener registered, a toggle only changes the switch
        // itself.
        swWarningSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Listener listener : getListeners()) {
                    listener.onWarningSoundClicked(isChecked);
                }
            }
        });

        swClosingSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Listener listener : getListeners()) {
                    listener.onClosingSoundClicked(isChecked);
                }
            }
        });

        swOpeningSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (Listener listener : getListeners()) {
                    listener.onOpeningSoundClicked(isChecked);
                }
            }
        });


        // Info buttons carry no state and only notify listeners; any dialog or explanation is up
        // to the listener.
        ibInfoWarningSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onInfoWarningSoundClicked();
                }
            }
        });

        ibInfoOpeningSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onInfoOpeningSoundClicked();
                }
            }
        });

        ibInfoClosingSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onInfoClosingSoundClicked();
                }
            }
        });

        // The button does not change any view state itself; a listener has to call
        // setDoNotDisturbMode(false) to re-enable the switches and hide the banner.
        btnDeactivateDoNotDisturbMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onDeactivateDoNotDisturbModeClicked();
                }
            }
        });
    }

    /**
     * With true, all three switches are disabled and the banner is shown; with false, the switches
     * are enabled and the banner is GONE, so it takes no space. Calling this with false after
     * disableSettings re-enables the switches, so the order of these calls decides the final
     * state.
     */
    @Override
    public void setDoNotDisturbMode(boolean isDoNotDisturbMode) {
        swWarningSound.setEnabled(!isDoNotDisturbMode);
        swClosingSound.setEnabled(!isDoNotDisturbMode);
        swOpeningSound.setEnabled(!isDoNotDisturbMode);
        final int visibilityMode = isDoNotDisturbMode ? View.VISIBLE : View.GONE;
        llDoNotDisturbMode.setVisibility(visibilityMode);
    }

    @Override
    public void setSoundOptions(SoundOptions soundOptions, boolean isActive) {
        switch (soundOptions) {
            case WARNING:
                swWarningSound.setChecked(isActive);
                break;
            case OPENING:
                swOpeningSound.setChecked(isActive);
                break;
            case CLOSING:
                swClosingSound.setChecked(isActive);
                break;
        }
    }

    /**
     * Only the enabled state changes here; the checked state, the visibility and the banner stay
     * as they were.
     */
    @Override
    public void disableSettings() {
        swWarningSound.setEnabled(false);
        swClosingSound.setEnabled(false);
        swOpeningSound.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        swWarningSound.setEnabled(true);
        swOpeningSound.setEnabled(true);
        swClosingSound.setEnabled(true);
    }

    /**
     * This hides the whole warning row, including separator 2, plus the closing row's text, info
     * button and switch. No separator for the closing row is touched here.
     */
    @Override
    public void hideWarningAndClosingSound() {
        tvWarningSound.setVisibility(View.GONE);
        ivSeperatorWarning.setVisibility(View.GONE);
        ibInfoWarningSound.setVisibility(View.GONE);
        swWarningSound.setVisibility(View.GONE);
        tvClosingSound.setVisibility(View.GONE);
        ibInfoClosingSound.setVisibility(View.GONE);

        swClosingSound.setVisibility(View.GONE);
    }

    /**
     * This hides the whole opening row, including separator 3; the warning and closing rows are
     * not affected.
     */
    @Override
    public void hideOpeningSound() {
        swOpeningSound.setVisibility(View.GONE);
        tvOpeningSound.setVisibility(View.GONE);
        ivSeperatorOpening.setVisibility(View.GONE);
        ibInfoOpeningSound.setVisibility(View.GONE);
    }
}
