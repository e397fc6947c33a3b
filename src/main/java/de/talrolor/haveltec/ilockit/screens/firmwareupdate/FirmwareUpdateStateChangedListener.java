package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.ManagerStateListener;

 /**
  * Stateless singleton forwarding manager state events to a different static handler than the
  * other state listener.
  */
 public final class FirmwareUpdateStateChangedListener implements ManagerStateListener {

    public static final FirmwareUpdateStateChangedListener INSTANCE = new FirmwareUpdateStateChangedListener();

    private FirmwareUpdateStateChangedListener() {
    }

    @Override
    public final void onEvent(StateEvent e) {
        FirmwareUpdateDialogFragment._lambda$onManagerStateChanged$5(e);
    }
}
