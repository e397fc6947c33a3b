package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 /**
  * Carries the owner and the byte array into the callback; the array is kept as passed, so later
  * changes by the caller are seen here.
  */
 public final class FirmwareUpdateSuccessDataListener implements DiscoveryListener {
    public final FirmwareUpdateDialogFragment$6 owner;
    public final byte[] data;

    public FirmwareUpdateSuccessDataListener(FirmwareUpdateDialogFragment$6 owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
        this.owner._lambda$onSuccess$3$FirmwareUpdateDialogFragment$6(this.data, e);
    }
}
