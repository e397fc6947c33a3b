/*
 * Forwards every bond event from the Bluetooth library to its owner's onKeyFobBonded, keeping no
 * state except that owner reference.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import com.idevicesinc.sweetblue.BondListener;

 public final class FirmwareUpdateBondListener implements BondListener {
    public final FirmwareUpdateDialogFragment owner;

    public FirmwareUpdateBondListener(FirmwareUpdateDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onEvent(BondEvent e) {
        this.owner.onKeyFobBonded(e);
    }
}
