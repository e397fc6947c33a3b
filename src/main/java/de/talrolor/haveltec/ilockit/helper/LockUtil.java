package de.talrolor.haveltec.ilockit.helper;

import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

public final class LockUtil {

    private LockUtil() {}

    /**
     * Moves the selected lock to a new MAC address in four places: the in-memory lock, the device
     * in StartApplication, the last-selected preference and the database.
     */
    public static void migrateMacAddressOfCurrentLock(String newMacAddress, LEManager leManager) {

        Lock currentLock = StartApplication.getLock();
        DbUpdateLock dbUpdateLock = new DbUpdateLock();

        //set new mac address
        currentLock.setMacAddress(newMacAddress);

        //set device of StartApplication with new mac address
        StartApplication.setDevice(leManager.newDevice(newMacAddress));

        //set last selected device as the new mac address
        SharedPreferencesManager.getInstance().save("LAST_SELECTED_DEVICE", newMacAddress);

        dbUpdateLock.execute(currentLock);
    }
}
