package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Stateless singleton that ignores every discovery event once no DFU target was found.
  */
 public final class FirmwareUpdateStateChangedDiscoveryListener implements DiscoveryListener {

    public static final FirmwareUpdateStateChangedDiscoveryListener INSTANCE = new FirmwareUpdateStateChangedDiscoveryListener();

    private FirmwareUpdateStateChangedDiscoveryListener() {
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
    }
}
