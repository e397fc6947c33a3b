package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Stateless, so the single shared INSTANCE serves every registration; it forwards each discovery
  * event unchanged.
  */
 public final class FirmwareUpdateSuccessListener implements DiscoveryListener {

    public static final FirmwareUpdateSuccessListener INSTANCE = new FirmwareUpdateSuccessListener();

    private FirmwareUpdateSuccessListener() {
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
        FirmwareUpdateDialogFragment$6._lambda$onSuccess$1(e);
    }
}
