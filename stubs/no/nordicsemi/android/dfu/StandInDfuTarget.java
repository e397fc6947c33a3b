package no.nordicsemi.android.dfu;

/**
 * Stand-in, not part of the DFU library: the device side of an update. A stand-in device on the
 * in-memory radio that takes firmware (the lock's DFU target, a key fob) implements it; DfuBaseService
 * finds it by the address the update was started with.
 */
public interface StandInDfuTarget {

    /**
     * One part of the ZIP, as its manifest.json names it ("application", "bootloader"...), with its
     * init packet (the .dat file) and its image (the .bin file). The device checks and installs it;
     * false when it refuses (the update then ends with an error). After the last part the device
     * restarts as it sees fit, e.g. it drops the link and comes back running the new firmware.
     */
    boolean onFirmwarePart(String part, byte[] initPacket, byte[] image);
}
