package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.ManagerStateListener;

 /**
  * Stateless singleton that ignores every manager state event once no DFU target was found.
  */
 public final class FirmwareUpdateStateChangedListener implements ManagerStateListener {

    public static final FirmwareUpdateStateChangedListener INSTANCE = new FirmwareUpdateStateChangedListener();

    private FirmwareUpdateStateChangedListener() {
    }

    @Override
    public final void onEvent(StateEvent e) {
    }
}
