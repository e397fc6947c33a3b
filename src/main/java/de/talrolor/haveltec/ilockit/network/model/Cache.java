package de.talrolor.haveltec.ilockit.network.model;

/**
 * A phone position cached for upload to the server. Stored in the Cache table and sent as JSON, so
 * the field names are also the JSON keys.
 */
public class Cache {

    private long id;
    private String deviceId;
    private double latitude;
    private double longitude;
    private String deviceTime;

    public Cache(long id, String deviceId, double latitude, double longitude, String deviceTime) {
        this.id = id;
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceTime = deviceTime;
    }

    public long getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDeviceTime() {
        return deviceTime;
    }
}
