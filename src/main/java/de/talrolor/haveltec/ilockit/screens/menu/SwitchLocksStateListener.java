package de.talrolor.haveltec.ilockit.screens.menu;

import com.idevicesinc.sweetblue.ManagerStateListener;

/**
 * Stateless singleton that forwards every manager state event to the lock switching handler in
 * NavigationMenuAdapter.
 */
enum SwitchLocksStateListener implements ManagerStateListener {
    INSTANCE;

    @Override
    public final void onEvent(StateEvent e) {
        NavigationMenuAdapter._lambda$switchLocks$1(e);
    }
}
