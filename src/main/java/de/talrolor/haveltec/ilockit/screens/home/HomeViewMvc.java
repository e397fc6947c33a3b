/*
 * Defines the Home screen view as something a controller drives through setters and animation
 * calls, while the view reports user clicks back through registered Listener callbacks.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the Home screen. Listeners receive the lock control, reconnect, setup and
 * undefined-state clicks.
 */
public interface HomeViewMvc extends ObservableViewMvc<HomeViewMvc.Listener> {

    interface Listener {
        void onReconnectClicked();

        void onLockControlClicked();

        void onStartSetUpClicked();

        /**
         * The argument tells the listener which of the two lock operations, opening or closing,
         * the undefined-state click concerns.
         */
        void onUndefinedClicked(LockOperations operation);
    }

    void setLockName(String name);

    /**
     * Text and enabled state are set together, so a caller changing the label also decides whether
     * the control accepts clicks.
     */
    void setLockControlText(String txt, boolean enabled);

    void setReconnectText(String txt, boolean enabled);

    void setConnectionState(HomeStates state);

    void setBatteryLevel(int level);

    void startLockAnimation(LockOperations value);

    void setReconnectVisibility(int visibility);

    void setLockControlVisibility(int visibility);

    void setUndefinedStateVisibility(int visibility);

    void setInitVisibility(int visibility);

    void setConnectionStateVisibility(int visibility);

    void setTrackingLicenseWarningIsVisible(boolean isVisible);

    void setLottieAnimationView(Drawable drawable);

    /**
     * Overload taking an int resource instead of a ready drawable.
     */
    void setLottieAnimationView(int resource);

    void setLottieAnimationProgress(float min, float max);

    void pauseLottieAnimation();

    boolean checkLockState();

    void setEnableLottieAnimation(boolean enable);

    /**
     * The caller passes in the menu item to update along with the mode flag.
     */
    void setItemDoNotDisturbMode(boolean dontDisturbMode, MenuItem dontDisturbModeMenuItem);
}
