package de.talrolor.haveltec.ilockit.bluetooth;

import android.util.Log;

import com.idevicesinc.sweetblue.BondFilter;
import com.idevicesinc.sweetblue.BondRetryFilter;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

/**
 * Bonding rules for the manager's config.
 */
public class LEBond {

    private static final String LOG_TAG = LEBond.class.getName();

    private static final int BOND_TRIES = 3;

    /**
     * Bonding is tried three times. When the last try fails, a running setup shows its bonding
     * error, if the device was given.
     */
    public final BondRetryFilter bondRetryFilter;

    /**
     * Bond locks are bonded as soon as they connect; no-bond locks are not.
     */
    public final BondFilter bondFilter;

    public LEBond() {
        this(null);
    }

    public LEBond(final LEDeviceImpl leDevice) {
        bondRetryFilter = (device, failureCount) -> {
            Log.w(LOG_TAG, "bonding failed " + failureCount + " times: " + device);
            if (failureCount < BOND_TRIES) {
                return true;
            }
            if (leDevice != null && leDevice.getSetUpErrorCallback() != null) {
                leDevice.getSetUpErrorCallback().bondingError();
            }
            return false;
        };
        bondFilter = device -> !StartApplication.getLock().isNoBond();
    }
}
