package de.talrolor.haveltec.ilockit.bluetooth;

import com.idevicesinc.sweetblue.BleNotify;
import com.idevicesinc.sweetblue.NotificationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds notification requests.
 */
public class LeNotify {

    public BleNotify getNotifier(UUID serviceUUID, UUID characteristicUUID) {
        return new BleNotify(serviceUUID, characteristicUUID);
    }

    /**
     * One request a characteristic of the service, all with the same listener, which may be null.
     */
    public List<BleNotify> getNotifierForManys(UUID serviceUUID, UUID[] characteristicUUIDs, NotificationListener notificationListener) {
        List<BleNotify> notifies = new ArrayList<>();
        for (UUID characteristicUUID : characteristicUUIDs) {
            notifies.add(getNotifier(serviceUUID, characteristicUUID).setNotificationListener(notificationListener));
        }
        return notifies;
    }
}
