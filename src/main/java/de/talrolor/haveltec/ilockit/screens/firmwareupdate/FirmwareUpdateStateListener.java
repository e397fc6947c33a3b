package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.ManagerStateListener;

 /**
  * Stateless singleton that ignores every manager state event once no key fob was found.
  */
 public final class FirmwareUpdateStateListener implements ManagerStateListener {

    public static final FirmwareUpdateStateListener INSTANCE = new FirmwareUpdateStateListener();

    private FirmwareUpdateStateListener() {
    }

    @Override
    public final void onEvent(StateEvent e) {
    }
}
