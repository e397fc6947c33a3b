package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Stateless singleton that ignores every discovery event once no key fob was found.
  */
 public final class FirmwareUpdateManagerDiscoveryListener implements DiscoveryListener {

    public static final FirmwareUpdateManagerDiscoveryListener INSTANCE = new FirmwareUpdateManagerDiscoveryListener();

    private FirmwareUpdateManagerDiscoveryListener() {
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
    }
}
