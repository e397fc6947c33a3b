package de.talrolor.haveltec.ilockit.bluetooth;

import com.idevicesinc.sweetblue.BleRead;
import com.idevicesinc.sweetblue.ReadWriteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds read requests. Without a service the characteristic is looked up in every service.
 */
public class LEReader {

    public BleRead getReader(UUID characteristicUUID) {
        return new BleRead(null, characteristicUUID);
    }

    public BleRead getReader(UUID serviceUUID, UUID characteristicUUID) {
        return new BleRead(serviceUUID, characteristicUUID);
    }

    /**
     * One read a characteristic, in the given order, all reporting to the same listener.
     */
    public List<BleRead> getReaderForManys(UUID[] characteristicUUIDs, ReadWriteListener readWriteListener) {
        List<BleRead> reads = new ArrayList<>();
        for (UUID characteristicUUID : characteristicUUIDs) {
            reads.add(getReader(characteristicUUID).setReadWriteListener(readWriteListener));
        }
        return reads;
    }
}
