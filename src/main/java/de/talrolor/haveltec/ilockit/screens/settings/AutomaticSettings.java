/*
 * Mutable holder for the automatic open and close flags, an integer reconnect value and two
 * integer distance values. It is filled through the constructor, changed one field at a time
 * through the setters, and nested inside Settings.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

public class AutomaticSettings {

    private boolean autoOpen;
    private boolean autoClose;
    /**
     * Unlike the boolean reconnect flag in Settings, this value is an int.
     */
    private int automaticReconnect;
    private int distanceOpen;
    private int distanceClose;

    /**
     * Argument order is autoOpen, autoClose, automaticReconnect, distanceOpen, distanceClose.
     * Settings.initWithDefaults passes false, false, 0, 0, 0.
     */
    public AutomaticSettings(boolean autoOpen, boolean autoClose, int automaticReconnect, int distanceOpen, int distanceClose) {
        this.autoOpen = autoOpen;
        this.autoClose = autoClose;
        this.automaticReconnect = automaticReconnect;
        this.distanceOpen = distanceOpen;
        this.distanceClose = distanceClose;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public int getAutomaticReconnect() {
        return automaticReconnect;
    }

    public void setAutomaticReconnect(int automaticReconnect) {
        this.automaticReconnect = automaticReconnect;
    }

    public int getDistanceOpen() {
        return distanceOpen;
    }

    public void setDistanceOpen(int distanceOpen) {
        this.distanceOpen = distanceOpen;
    }

    public int getDistanceClose() {
        return distanceClose;
    }

    public void setDistanceClose(int distanceClose) {
        this.distanceClose = distanceClose;
    }

    @Override
    public String toString() {
        // Produces the text nested in Settings.toString. For the defaults it gives
        // AutomaticSettings{autoOpen=false, autoClose=false, automaticReconnect=0, distanceOpen=0,
        // distanceClose=0}.
        return "AutomaticSettings{" +
                "autoOpen=" + autoOpen +
                ", autoClose=" + autoClose +
                ", automaticReconnect=" + automaticReconnect +
                ", distanceOpen=" + distanceOpen +
                ", distanceClose=" + distanceClose +
                '}';
    }
}
