/*
 * Holds one tracked position as latitude and longitude, with an optional satellite count,
 * rotation, time and source protocol. Each constructor fills a larger subset of these and leaves
 * the rest at their Java defaults. No constructor sets the end-of-route flag, so it stays false
 * until setEndOfRoute is called.
 */
package de.talrolor.haveltec.ilockit.screens.common.model;

import org.threeten.bp.ZonedDateTime;

public class LiveTrackingData {
    public enum Protocol {
        TOPIN, APP
    }

    /**
     * Stays 0 under the two-argument constructor. Rotation likewise stays 0 under every
     * constructor except the one that takes it.
     */
    private int satellite;
    private double latitude;
    private double longitude;
    private ZonedDateTime dateTime;
    private Protocol protocol;
    private boolean isEndOfRoute;
    private int rotation;

    public LiveTrackingData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LiveTrackingData(double latitude, double longitude, int satellite) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.satellite = satellite;
    }

    public LiveTrackingData(double latitude, double longitude, int satellite, ZonedDateTime dateTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.satellite = satellite;
        this.dateTime = dateTime;
    }

    /**
     * Matches the protocol text case-sensitively: "app" gives APP and "topin" gives TOPIN. Any
     * other text, such as "APP", leaves protocol null, and a null string throws
     * NullPointerException from equals.
     */
    public LiveTrackingData(double latitude, double longitude, int satellite, ZonedDateTime dateTime, String protocol) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.satellite = satellite;
        this.dateTime = dateTime;
        if (protocol.equals("app"))
            this.protocol = Protocol.APP;
        else if (protocol.equals("topin"))
            this.protocol = Protocol.TOPIN;
    }

    public LiveTrackingData(double latitude, double longitude, int satellite, int rotation, ZonedDateTime dateTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.satellite = satellite;
        this.rotation = rotation;
        this.dateTime = dateTime;
    }

    public int getSatellite() {
        return satellite;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRotation() {
        return rotation;
    }

    public ZonedDateTime getDateTime() {
        return dateTime;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public boolean isEndOfRoute() {
        return isEndOfRoute;
    }

    public void setEndOfRoute(boolean endOfRoute) {
        isEndOfRoute = endOfRoute;
    }
}
