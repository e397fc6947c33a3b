package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Stateless, so the single shared INSTANCE serves every registration; it forwards each discovery
  * event unchanged.
  */
 public final class FirmwareUpdateErrorListener implements DiscoveryListener {

    public static final FirmwareUpdateErrorListener INSTANCE = new FirmwareUpdateErrorListener();

    private FirmwareUpdateErrorListener() {
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
        FirmwareUpdateDialogFragment$4._lambda$onError$0(e);
    }
}
