/*
 * Passes each discovery event straight to the owning firmware update dialog's onKeyFobDiscovered,
 * holding only the owner reference given at construction.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.DiscoveryListener;

 public final class FirmwareUpdateKeyFobDiscoveryListener implements DiscoveryListener {
    public final FirmwareUpdateDialogFragment owner;

    public FirmwareUpdateKeyFobDiscoveryListener(FirmwareUpdateDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onEvent(DiscoveryEvent e) {
        this.owner.onKeyFobDiscovered(e);
    }
}
