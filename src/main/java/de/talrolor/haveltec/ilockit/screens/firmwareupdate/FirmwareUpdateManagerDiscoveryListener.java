package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Stateless singleton; every discovery event goes to the fragment's static handler, with no
  * per-fragment state.
  */
 public final class FirmwareUpdateManagerDiscoveryListener implements DiscoveryListener {

    public static final FirmwareUpdateManagerDiscoveryListener INSTANCE = new FirmwareUpdateManagerDiscoveryListener();

    private FirmwareUpdateManagerDiscoveryListener() {
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
        FirmwareUpdateDialogFragment._lambda$onManagerStateChanged$6(e);
    }
}
