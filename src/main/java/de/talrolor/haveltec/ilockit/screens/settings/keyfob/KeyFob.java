/*
 * Holds one key fob's identity (two int ids and a serial number), its firmware byte, a CH flag,
 * download and set-up flags, and a KeyFobSettings object for automatic mode. The three
 * constructors fill fewer and fewer fields and leave the rest at Java defaults (0, false, null),
 * while initWithDefaults builds a fully populated instance. Only keyFobId, id and the three
 * boolean flags have setters, so serialNumber, firmwareVersion and the settings reference are
 * fixed once constructed. The settings object itself is mutable and is changed in place by callers
 * such as the key fob settings activity.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import java.util.Objects;

/**
 * KeyFob class for key fob specific information: Key-Fob ID, Serial Number, FW-Version,(RC/CH) and is(another)Key-Fob setted-up (Automatic-Mode etc.)
 * Optionally can set some settings about automatic mode
 */
public class KeyFob {

    /**
     * keyFobId and id are separate numbers; the settings activity overwrites id with the lock's id
     * whenever the fob reports its mode or reconnect interval.
     */
    private int keyFobId, id, serialNumber;
    private byte firmwareVersion;
    /**
     * The activity's payload parser sets this to true when the third info byte is 0xF3; in that
     * case the serial number is built from only two bytes.
     */
    private boolean isKeyFobCH;
    private boolean isKeyFobFirmwareDownloaded;
    private boolean isKeyFobSetUp;

    private KeyFobSettings keyFobSettings;

    public KeyFob(int keyFobId, int id, int serialNumber, byte firmwareVersion, boolean isKeyFobCH, boolean isKeyFobFirmwareDownloaded, boolean isKeyFobSetUp,
                  KeyFobSettings keyFobSettings) {
        this.keyFobId = keyFobId;
        this.id = id;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.isKeyFobCH = isKeyFobCH;
        this.isKeyFobFirmwareDownloaded = isKeyFobFirmwareDownloaded;
        this.isKeyFobSetUp = isKeyFobSetUp;
        this.keyFobSettings = keyFobSettings;
    }

    /**
     * Leaves keyFobId at 0 and both status flags false.
     */
    public KeyFob(int id, int serialNumber, byte firmwareVersion, boolean isKeyFobCH, KeyFobSettings keyFobSettings) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.isKeyFobCH = isKeyFobCH;
        this.keyFobSettings = keyFobSettings;
    }

    /**
     * Used when parsing a fob info payload. keyFobId and id stay 0 and keyFobSettings stays null,
     * so getKeyFobSettings on such an instance returns null.
     */
    public KeyFob(int serialNumber, byte firmwareVersion, boolean isKeyFobCH) {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.isKeyFobCH = isKeyFobCH;
    }

    public static KeyFob initWithDefaults(){
        // Unlike the shorter constructors, this always supplies a non-null KeyFobSettings, with
        // all three mode flags false and interval 0.
        return new KeyFob(0, 123, 0, (byte) 0, false, false, false, new KeyFobSettings(false, false, false, 0));
    }

    public int getKeyFobId() {
        return keyFobId;
    }

    public void setKeyFobId(int keyFobId) {
        this.keyFobId = keyFobId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public byte getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isKeyFobCH() {
        return isKeyFobCH;
    }

    public KeyFobSettings getKeyFobSettings() {
        return keyFobSettings;
    }

    public boolean isKeyFobFirmwareDownloaded() {
        return isKeyFobFirmwareDownloaded;
    }

    public void setKeyFobFirmwareDownloaded(boolean keyFobFirmwareDownloaded) {
        isKeyFobFirmwareDownloaded = keyFobFirmwareDownloaded;
    }

    public boolean isKeyFobSetUp() {
        return isKeyFobSetUp;
    }

    public void setKeyFobSetUp(boolean keyFobSetUp) {
        isKeyFobSetUp = keyFobSetUp;
    }

    public void setKeyFobCH(boolean keyFobCH) {
        isKeyFobCH = keyFobCH;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyFob)) return false;
        KeyFob keyFob = (KeyFob) o;
        // isKeyFobFirmwareDownloaded and isKeyFobSetUp are not compared, so fobs that differ only
        // in those are equal. hashCode uses the same field set, so change both together. Either
        // fob's keyFobSettings may be null, as the three-argument constructor leaves it.
        return keyFobId == keyFob.keyFobId &&
                serialNumber == keyFob.serialNumber &&
                firmwareVersion == keyFob.firmwareVersion &&
                isKeyFobCH == keyFob.isKeyFobCH &&
                id == keyFob.id &&
                Objects.equals(keyFobSettings, keyFob.keyFobSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyFobId, id, serialNumber, firmwareVersion, isKeyFobCH, keyFobSettings);
    }

    @Override
    public String toString() {
        // Prints id under the label lockMac and does not include isKeyFobSetUp.
        return "KeyFob{" +
                "keyFobId=" + keyFobId +
                ", lockMac='" + id + '\'' +
                ", serialNumber=" + serialNumber +
                ", firmwareVersion=" + firmwareVersion +
                ", isKeyFobCH=" + isKeyFobCH +
                ", isKeyFobFirmwareDownloaded=" + isKeyFobFirmwareDownloaded +
                ", keyFobSettings=" + keyFobSettings +
                '}';
    }
}
