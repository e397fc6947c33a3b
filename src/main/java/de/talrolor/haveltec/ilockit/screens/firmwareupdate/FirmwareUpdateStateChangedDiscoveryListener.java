package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Stateless singleton, separate from the other discovery listeners because it targets a different
  * static handler.
  */
 public final class FirmwareUpdateStateChangedDiscoveryListener implements DiscoveryListener {

    public static final FirmwareUpdateStateChangedDiscoveryListener INSTANCE = new FirmwareUpdateStateChangedDiscoveryListener();

    private FirmwareUpdateStateChangedDiscoveryListener() {
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
        FirmwareUpdateDialogFragment._lambda$onManagerStateChanged$4(e);
    }
}
