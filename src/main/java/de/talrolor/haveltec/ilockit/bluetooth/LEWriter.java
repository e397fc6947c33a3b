/*
 * Packs a service UUID, a characteristic UUID and the bytes to write into one BleWrite request.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import com.idevicesinc.sweetblue.BleWrite;

import java.util.UUID;

/**
 * Builds write requests.
 */
public class LEWriter {

    public BleWrite getWriter(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        return new BleWrite(serviceUUID, characteristicUUID, data);
    }
}
