/*
 * Builds the home screen for one lock and updates its widgets as the owning screen calls the
 * setters for connection, battery and open/close state. Taps on the reconnect, lock control,
 * set-up and undefined-state buttons, and on the area around the lock animation, go to every
 * registered listener. The tracking licence link instead opens the about screen itself. The lock
 * animation is one Lottie clip: its first half plays for closing, its second half for opening.
 * setLockControlVisibility, startLockAnimation and setEnableLottieAnimation decide whether the
 * area around it takes taps.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

public class HomeViewMvcImpl extends BaseObservableViewMvc<HomeViewMvc.Listener> implements HomeViewMvc {

    private final TextView tvLockName;
    private final Button btnLockControl;
    private final Button btnReconnect;
    private final Button btnSearchForIlockit;
    private final Button btnUndefinedOpen;
    private final Button btnUndefinedClose;
    private ImageView ivBattery;
    private LottieAnimationView lavLockState;
    private ImageView ivConnectionState;
    /**
     * Second tap target for the lock control, around the animation; it is disabled at construction
     * and enabled when the control button is made visible.
     */
    private View viewLockControl;
    private final TextView tvTrackingLicenseWarning;
    private final TextView tvTrackingLicenseWarningLink;

    public HomeViewMvcImpl(LayoutInflater inflater, ViewGroup container) {
        setRootView(inflater.inflate(R.layout.activity_home, container, false));

        tvLockName = findViewById(R.id.home_activity_lock_name_tv);
        btnLockControl = findViewById(R.id.home_activity_lock_controll_btn);
        btnReconnect = findViewById(R.id.home_activity_reconnect_btn);
        btnSearchForIlockit = findViewById(R.id.home_activity_search_for_ilockit_btn);
        btnUndefinedOpen = findViewById(R.id.home_activity_undefined_lock_state_open_btn);
        btnUndefinedClose = findViewById(R.id.home_activity_undefined_lock_state_close_btn);
        ivBattery = findViewById(R.id.home_activity_battery_iv);
        lavLockState = findViewById(R.id.activity_home_lock_state_iv);
        ivConnectionState = findViewById(R.id.activity_home_connection_state_iv);
        viewLockControl = findViewById(R.id.home_activity_lock_controll_view);
        // A disabled view does not react to taps, so the area stays inert until
        // setLockControlVisibility(View.VISIBLE) or setEnableLottieAnimation(true) is called.
        viewLockControl.setEnabled(false);
        tvTrackingLicenseWarning = findViewById(R.id.home_activity_tracking_license_warning_tv);
        tvTrackingLicenseWarningLink = findViewById(R.id.home_activity_tracking_license_warning_link_tv);



        btnReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onReconnectClicked();
                }
            }
        });

        btnLockControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onLockControlClicked();
                }
            }
        });

        // Fires the same callback as the control button, so listeners cannot tell which of the two
        // was tapped.
        viewLockControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onLockControlClicked();
                }
            }
        });

        btnSearchForIlockit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onStartSetUpClicked();
                }
            }
        });

        // The two undefined-state buttons share one callback and report the wanted operation,
        // OPENS or CLOSES.
        btnUndefinedOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onUndefinedClicked(LockOperations.OPENS);
                }
            }
        });

        btnUndefinedClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onUndefinedClicked(LockOperations.CLOSES);
                }
            }
        });

        // Unlike the other controls, this link skips the listeners and starts the about screen
        // directly from the view's context.
        tvTrackingLicenseWarningLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), AboutActivity.class));
            }
        });

    }

    @Override
    public void setLockName(String name) {
        tvLockName.setText(name);
    }

    @Override
    public void setLockControlText(String txt, boolean enabled) {
        btnLockControl.setText(txt);
        btnLockControl.setEnabled(enabled);

        // Setting control text always hides the undefined-state buttons, so a caller that wants
        // them shown must show them after this call.
        setUndefinedStateVisibility(View.INVISIBLE);
    }

    @Override
    public void setReconnectText(String txt, boolean enabled) {
        btnReconnect.setText(txt);
        btnReconnect.setEnabled(enabled);
    }

    @Override
    public void setConnectionState(HomeStates state) {
        // The icon is made visible even for a state with no case below; it then keeps its previous
        // drawable.
        this.ivConnectionState.setVisibility(View.VISIBLE);
        switch(state){
            case DISCONNECTED:
                this.ivConnectionState.setImageDrawable(getContext().getResources().
                        getDrawable(R.drawable.icons_home_screen_disconnected));
                break;
            case INITIALIZING:
                this.ivConnectionState.setImageDrawable(getContext().getResources().
                        getDrawable(R.drawable.icons_home_screen_initializing));
                break;
            case CONNECTED:
                this.ivConnectionState.setImageDrawable(getContext().getResources().
                        getDrawable(R.drawable.icons_home_screen_connected));
                break;
            default:
                break;
        }
    }

    @Override
    public void setBatteryLevel(int level) {
        // Levels map in steps of 20. For example, 85 shows the full icon, 45 the 60 icon and 5 the
        // 20 icon. A value that matches no branch leaves the image unchanged.
        if (level >= 80) {
            ivBattery.setImageDrawable(getContext().getResources().
                    getDrawable(R.drawable.icons_home_screen_batterie_100));
        } else if (level >= 60) {
            ivBattery.setImageDrawable(getContext().getResources().
                    getDrawable(R.drawable.icons_home_screen_batterie_80));
        } else if (level >= 40) {
            ivBattery.setImageDrawable(getContext().getResources().
                    getDrawable(R.drawable.icons_home_screen_batterie_60));
        } else if (level >= 20) {
            ivBattery.setImageDrawable(getContext().getResources().
                    getDrawable(R.drawable.icons_home_screen_batterie_40));
        } else if (level >= 0) {
            ivBattery.setImageDrawable(getContext().getResources().
                    getDrawable(R.drawable.icons_home_screen_batterie_20));
        } else if (level == Lock.UNKNOWN_BATTERY_LEVEL) {
            ivBattery.setVisibility(View.INVISIBLE);
        }

        // A known level shows the icon again after an earlier unknown reading hid it; an unknown
        // reading fails this check, so the icon stays hidden.
        if (level != Lock.UNKNOWN_BATTERY_LEVEL && ivBattery.getVisibility() == View.INVISIBLE) {
            ivBattery.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startLockAnimation(LockOperations value) {
        // Order matters: setLockControlVisibility(VISIBLE) enables the animation area, so each
        // case disables it again after setting the progress text. That keeps taps on the area
        // blocked while the button shows progress.
        setUndefinedStateVisibility(View.INVISIBLE);
        setLockControlVisibility(View.VISIBLE);
        switch (value) {
            case OPENS:
                setLockControlText(getContext().getResources().getString(R.string.progress_open_lock), false);
                viewLockControl.setEnabled(false);
                startLottieAnimationForLockView(value);
                break;
            case CLOSES:
                setLockControlText(getContext().getResources().getString(R.string.progress_close_lock), false);
                viewLockControl.setEnabled(false);
                startLottieAnimationForLockView(value);
                break;
        }
    }

    @Override
    public void setReconnectVisibility(int visibility) {
        btnReconnect.setVisibility(visibility);
    }

    @Override
    public void setLockControlVisibility(int visibility) {
        btnLockControl.setVisibility(visibility);
        // Only VISIBLE, INVISIBLE and GONE are handled: VISIBLE enables the animation area, the
        // other two disable it, and any other value leaves it as it was.
        switch (visibility) {
            case View.VISIBLE:
                viewLockControl.setEnabled(true);
                break;
            case View.INVISIBLE:
            case View.GONE:
                viewLockControl.setEnabled(false);
                break;
        }
    }

    @Override
    public void setUndefinedStateVisibility(int visibility) {
        btnUndefinedOpen.setVisibility(visibility);
        btnUndefinedClose.setVisibility(visibility);
    }

    @Override
    public void setInitVisibility(int visibility) {
        btnSearchForIlockit.setVisibility(visibility);
    }

    @Override
    public void setConnectionStateVisibility(int visibility) {
        ivConnectionState.setVisibility(visibility);
    }

    @Override
    public void setTrackingLicenseWarningIsVisible(boolean isVisible) {
        if (isVisible) {
            tvTrackingLicenseWarning.setVisibility(View.VISIBLE);
            tvTrackingLicenseWarningLink.setVisibility(View.VISIBLE);
        } else {
            tvTrackingLicenseWarning.setVisibility(View.GONE);
            tvTrackingLicenseWarningLink.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLottieAnimationView(Drawable drawable) {
        this.lavLockState.setImageDrawable(drawable);
    }

    @Override
    public void setLottieAnimationView(int resource) {
        this.lavLockState.setAnimation(resource);
    }

    @Override
    public void setLottieAnimationProgress(float min, float max) {
        // A running animation is left alone. Otherwise the clip is limited to min..max and jumped
        // to min; for example, min and max both 0.5 hold it on the midpoint frame.
        if (!this.lavLockState.isAnimating()) {
            this.lavLockState.setMinAndMaxProgress(min, max);
            this.lavLockState.setProgress(min);
        }
    }

    @Override
    public void pauseLottieAnimation() {
        this.lavLockState.pauseAnimation();
    }

    /**
     * True only when the button shows exactly the close-lock string; a progress text or any other
     * text gives false.
     */
    @Override
    public boolean checkLockState() {
        // Derived from the control button text: it offers closing while the lock is open
        return this.btnLockControl.
                getText().
                equals(getContext().
                        getResources().
                        getString(R.string.home_activity_close_lock));
    }

    /**
     * Closing plays progress 0 to 0.5 and opening 0.5 to 1; progress is set to the segment start
     * before the range is applied, and playback begins there.
     */
    private void startLottieAnimationForLockView(LockOperations value) {
        switch (value) {
            case OPENS:
                this.lavLockState.setProgress(0.5f);
                this.lavLockState.setMinAndMaxProgress(0.5f, 1.0f);
                this.lavLockState.playAnimation();
                break;
            case CLOSES:
                this.lavLockState.setProgress(0f);
                this.lavLockState.setMinAndMaxProgress(0f, 0.5f);
                this.lavLockState.playAnimation();
                break;
        }
    }
    @Override
    public void setEnableLottieAnimation(boolean enable) {
        // Changes only the tap area around the animation; the control button's enabled state is
        // left alone.
        this.viewLockControl.setEnabled(enable);
    }

    @Override
    public void setItemDoNotDisturbMode(boolean dontDisturbMode, MenuItem dontDisturbModeMenuItem) {
        // The icon and the checked state both follow the flag, so the menu item always matches the
        // mode passed in.
        if (dontDisturbMode) {
            dontDisturbModeMenuItem.setIcon(R.drawable.ic_do_not_disturb_on_white_24dp);
            dontDisturbModeMenuItem.setChecked(true);
        } else {
            dontDisturbModeMenuItem.setIcon(R.drawable.ic_do_not_disturb_off_white_24dp);
            dontDisturbModeMenuItem.setChecked(false);
        }
    }

}
