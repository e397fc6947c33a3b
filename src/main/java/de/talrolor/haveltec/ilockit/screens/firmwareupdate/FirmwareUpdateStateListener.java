package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.ManagerStateListener;

 /**
  * Stateless singleton; forwards manager state events to the fragment's static handler.
  */
 public final class FirmwareUpdateStateListener implements ManagerStateListener {

    public static final FirmwareUpdateStateListener INSTANCE = new FirmwareUpdateStateListener();

    private FirmwareUpdateStateListener() {
    }

    @Override
    public final void onEvent(StateEvent e) {
        FirmwareUpdateDialogFragment._lambda$onManagerStateChanged$7(e);
    }
}
