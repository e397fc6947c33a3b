package de.talrolor.haveltec.ilockit.screens.menu;

import com.idevicesinc.sweetblue.ManagerStateListener;

/**
 * Stateless singleton that ignores every manager state event while NavigationMenuAdapter switches
 * locks.
 */
enum SwitchLocksStateListener implements ManagerStateListener {
    INSTANCE;

    @Override
    public final void onEvent(StateEvent e) {
    }
}
