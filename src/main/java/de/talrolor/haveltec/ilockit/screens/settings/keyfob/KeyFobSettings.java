/*
 * Holds a key fob's automatic mode switch, its open and close flags and its reconnect interval as
 * plain mutable fields. Equality and hash cover all four fields, so two instances with the same
 * values match. Because the setters change those values, an instance kept in a hash-based set, or
 * used as a map key, must not be changed while it is stored there.
 */
package de.talrolor.haveltec.ilockit.screens.settings.keyfob;

import java.util.Objects;

/**
 * Mutable holder for the automatic mode options of a key fob. Compared by value, as KeyFob's
 * equals and hashCode need.
 */
public class KeyFobSettings {

    private boolean keyFobAutomode;
    private boolean keyFobAutoOpen;
    private boolean keyFobAutoClose;
    /**
     * Stored as given; no unit or range is enforced here.
     */
    private int keyFobReconnectInterval;

    public KeyFobSettings(boolean keyFobAutomode, boolean keyFobAutoOpen, boolean keyFobAutoClose, int keyFobReconnectInterval) {
        this.keyFobAutomode = keyFobAutomode;
        this.keyFobAutoOpen = keyFobAutoOpen;
        this.keyFobAutoClose = keyFobAutoClose;
        this.keyFobReconnectInterval = keyFobReconnectInterval;
    }

    public boolean isKeyFobAutomode() {
        return keyFobAutomode;
    }

    public void setKeyFobAutomode(boolean keyFobAutomode) {
        this.keyFobAutomode = keyFobAutomode;
    }

    public boolean isKeyFobAutoOpen() {
        return keyFobAutoOpen;
    }

    public void setKeyFobAutoOpen(boolean keyFobAutoOpen) {
        this.keyFobAutoOpen = keyFobAutoOpen;
    }

    public boolean isKeyFobAutoClose() {
        return keyFobAutoClose;
    }

    public void setKeyFobAutoClose(boolean keyFobAutoClose) {
        this.keyFobAutoClose = keyFobAutoClose;
    }

    public int getKeyFobReconnectInterval() {
        return keyFobReconnectInterval;
    }

    public void setKeyFobReconnectInterval(int keyFobReconnectInterval) {
        this.keyFobReconnectInterval = keyFobReconnectInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test also rejects null, and it accepts subclasses.
        if (!(o instanceof KeyFobSettings)) return false;
        KeyFobSettings that = (KeyFobSettings) o;
        return keyFobAutomode == that.keyFobAutomode &&
                keyFobAutoOpen == that.keyFobAutoOpen &&
                keyFobAutoClose == that.keyFobAutoClose &&
                keyFobReconnectInterval == that.keyFobReconnectInterval;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the same four fields that equals compares, so equal instances always
        // give equal hashes.
        return Objects.hash(keyFobAutomode, keyFobAutoOpen, keyFobAutoClose, keyFobReconnectInterval);
    }

    @Override
    public String toString() {
        return "KeyFobSettings{" +
                "keyFobAutomode=" + keyFobAutomode +
                ", keyFobAutoOpen=" + keyFobAutoOpen +
                ", keyFobAutoClose=" + keyFobAutoClose +
                ", keyFobReconnectInterval=" + keyFobReconnectInterval +
                '}';
    }
}
