/*
 * Models one lock, whether Gson reads it from JSON or the app builds it by hand: identity and
 * codes, battery and lock state, versions, a last known position, feature flags, and lists of GPS
 * points, lock states and alarms held in the nested classes. Annotated fields take their JSON keys
 * from @SerializedName, and the others take their field names. initWithDefaults and
 * isSupposedInDefaultState work as a pair: the second recognises a lock whose first four identity
 * fields still hold the placeholder values the first writes. The long-term key is kept only as
 * Base64 text and goes through Utils helpers, together with the lock name, on each read and write.
 */
package de.talrolor.haveltec.ilockit.screens.common.model;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import de.talrolor.haveltec.ilockit.helper.Utils;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

public class Lock {

    /**
     * Battery level of -1 that initWithDefaults writes; no other code in this class reads it.
     */
    public static final int UNKNOWN_BATTERY_LEVEL = -1;

    /**
     * Only the widest constructor sets id, and there is no setter, so every other path leaves it
     * 0.
     */
    private int id;

    @SerializedName("mac")
    private String macAddress;

    @SerializedName("lock_id")
    private String lockId;

    private String name;

    private String nickName;

    @SerializedName("pers_code")
    private String persCode;

    @SerializedName("share_code")
    private String shareCode;

    private int batteryLevel;

    private int lockState;

    @SerializedName("firmware_version")
    private int firmwareVersion;

    @SerializedName("hardware_version")
    private int hardwareVersion;

    private double gpsLat;

    private double gpsLong;

    private boolean isDoNotDisturbModeActivated;

    private boolean isILockITPlus;

    /**
     * The three lists start null and stay null until JSON fills them or a setter runs. The
     * single-value setters below replace a list with a new one-element list instead of appending
     * to it.
     */
    @SerializedName("gps")
    private List<LockGPSData> lockGpsDataData;

    @SerializedName("last_lockstate")
    private List<Lockstate> lockstates;

    @SerializedName("alarm")
    private List<Alarm> alarms;

    private boolean isGPS;

    private boolean isFirmwareDownloaded;

    private boolean isFirebaseAnalyticsSend;

    private boolean isNoBond;

    private boolean isLogginOn;

    private String authId;

    private String uniqueGPSId;

    private String expireDate;

    private String hardwareId;

    /**
     * Base64 text of whatever Utils.encryptLongTerm returned. The raw key is not held in any field
     * and is produced on demand by getLongTermKey.
     */
    private String longTerm;

    /**
     * Leaves every field at its default (ints 0, flags false, strings and lists null), which gives
     * Gson a no-argument constructor to use when it builds a Lock from JSON.
     */
    public Lock() {
        // empty constructor
    }

    public Lock(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Sets the core lock data only. id, nickName, every boolean flag and the auth, GPS-id, expiry
     * and hardware-id strings keep their defaults of 0, false or null.
     */
    public Lock(String macAddress, String lockId, String name, String persCode, String shareCode, int batteryLevel,
                int lockState, double gpsLat, double gpsLong, int firmwareVersion, int hardwareVersion) {
        this.macAddress = macAddress;
        this.lockId = lockId;
        this.name = name;
        this.persCode = persCode;
        this.shareCode = shareCode;
        this.batteryLevel = batteryLevel;
        this.lockState = lockState;
        this.gpsLat = gpsLat;
        this.gpsLong = gpsLong;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Takes the short form's values plus all flags and the four ID strings, but id and nickName
     * stay unset. The argument order differs from the field order: isGPS comes after isNoBond and
     * before authId.
     */
    public Lock(String macAddress, String lockId, String name, String persCode, String shareCode, int batteryLevel,
                int lockState, double gpsLat, double gpsLong, int firmwareVersion, int hardwareVersion,
                boolean isFirebaseAnalyticsSend, boolean isFirmwareDownloaded, boolean isDoNotDisturbModeActivated,
                boolean isILockITPlus, boolean isLogginOn, boolean isNoBond, boolean isGPS, String authId, String uniqueGPSId, String expireDate, String hardwareId) {
        this.macAddress = macAddress;
        this.lockId = lockId;
        this.name = name;
        this.persCode = persCode;
        this.shareCode = shareCode;
        this.batteryLevel = batteryLevel;
        this.lockState = lockState;
        this.gpsLat = gpsLat;
        this.gpsLong = gpsLong;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.isFirebaseAnalyticsSend = isFirebaseAnalyticsSend;
        this.isFirmwareDownloaded = isFirmwareDownloaded;
        this.isDoNotDisturbModeActivated = isDoNotDisturbModeActivated;
        this.isILockITPlus = isILockITPlus;
        this.isLogginOn = isLogginOn;
        this.isNoBond = isNoBond;
        this.authId = authId;
        this.isGPS = isGPS;
        this.uniqueGPSId = uniqueGPSId;
        this.expireDate = expireDate;
        this.hardwareId = hardwareId;
    }

    /**
     * The only constructor that sets id and nickName; in every other respect it matches the one
     * above field for field.
     */
    public Lock(int id, String macAddress, String lockId, String name, String nickName, String persCode,
                String shareCode, int batteryLevel, int lockState, double gpsLat, double gpsLong, int firmwareVersion,
                int hardwareVersion, boolean isFirebaseAnalyticsSend, boolean isFirmwareDownloaded,
                boolean isDoNotDisturbModeActivated, boolean isILockITPlus, boolean isLogginOn,
                boolean isNoBond, boolean isGPS, String authId, String uniqueGPSId, String expireDate, String hardwareId) {
        this.id = id;
        this.macAddress = macAddress;
        this.lockId = lockId;
        this.name = name;
        this.nickName = nickName;
        this.persCode = persCode;
        this.shareCode = shareCode;
        this.batteryLevel = batteryLevel;
        this.lockState = lockState;
        this.gpsLat = gpsLat;
        this.gpsLong = gpsLong;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.isFirebaseAnalyticsSend = isFirebaseAnalyticsSend;
        this.isFirmwareDownloaded = isFirmwareDownloaded;
        this.isDoNotDisturbModeActivated = isDoNotDisturbModeActivated;
        this.isILockITPlus = isILockITPlus;
        this.isLogginOn = isLogginOn;
        this.isNoBond = isNoBond;
        this.authId = authId;
        this.isGPS = isGPS;
        this.uniqueGPSId = uniqueGPSId;
        this.expireDate = expireDate;
        this.hardwareId = hardwareId;
    }

    /**
     * Builds a placeholder lock whose MAC, lock id, name and personal code are exactly the values
     * isSupposedInDefaultState checks, so the two methods must change together. Battery is
     * UNKNOWN_BATTERY_LEVEL and isLogginOn is the only true flag. The GPS-id, expiry and
     * hardware-id fields hold the four-letter text "NULL", not a null reference.
     */
    public static Lock initWithDefaults() {
        return new Lock("60:35:4B:79:D8:0B",
                "LOCK_ID",
                "NAME",
                "PERSONAL_CODE",
                "SHARE_CODE",
                UNKNOWN_BATTERY_LEVEL,
                0,
                0.0d,
                0.0d,
                0,
                0,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                "AUTH_ID",
                "NULL",
                "NULL",
                "NULL");
    }

    /**
     * Returns true only when MAC, lock id, name and personal code all equal the placeholders. The
     * share code and all other fields are not compared, so a lock with a changed share code still
     * counts as default. Because equals is called on the literals, a null field gives false
     * instead of throwing. A null lock throws NullPointerException with a message.
     */
    public static boolean isSupposedInDefaultState(Lock lock) {

        if (lock == null) {
            throw new NullPointerException("Parameter lock cannot be null!");
        }

        if ("60:35:4B:79:D8:0B".equals(lock.getMacAddress()) &&
                "LOCK_ID".equals(lock.getLockId()) &&
                "NAME".equals(lock.getName()) &&
                "PERSONAL_CODE".equals(lock.getPersCode())) {
            return true;
        }

        return false;
    }

    public int getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLockId() {
        return lockId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPersCode() {
        return persCode;
    }

    public String getShareCode() {
        return shareCode;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public double getGpsLat() {
        return gpsLat;
    }

    public double getGpsLong() {
        return gpsLong;
    }

    public int getLockState() {
        return lockState;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public boolean isDoNotDisturbModeActivated() {
        return isDoNotDisturbModeActivated;
    }

    public void setDoNotDisturbModeActivated(boolean doNotDisturbModeActivated) {
        isDoNotDisturbModeActivated = doNotDisturbModeActivated;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setPersCode(String persCode) {
        this.persCode = persCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setGpsLong(double gpsLong) {
        this.gpsLong = gpsLong;
    }

    public void setGpsLat(double gpsLat) {
        this.gpsLat = gpsLat;
    }

    public boolean isILockITPlus() {
        return isILockITPlus;
    }

    public void setILockITPlus(boolean ILockITPlus) {
        isILockITPlus = ILockITPlus;
    }

    public void setFirmwareDownloaded(boolean isFirmwareDownloaded) {
        this.isFirmwareDownloaded = isFirmwareDownloaded;
    }

    public boolean isLogginOn() {
        return isLogginOn;
    }

    public void setLogginOn(boolean logginOn) {
        isLogginOn = logginOn;
    }

    public boolean isNoBond() {
        return isNoBond;
    }

    public void setNoBond(boolean noBond) {
        isNoBond = noBond;
    }

    public String getUniqueGPSId() {
        return uniqueGPSId;
    }

    public void setUniqueGPSId(String uniqueGPSId) {
        this.uniqueGPSId = uniqueGPSId;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public boolean isGPS() {
        return isGPS;
    }

    public void setGPS(boolean GPS) {
        isGPS = GPS;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public void setLockGpsDataData(List<LockGPSData> lockGpsDataData) {
        this.lockGpsDataData = lockGpsDataData;
    }

    public void setLockstates(List<Lockstate> lockstates) {
        this.lockstates = lockstates;
    }

    public void setAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
    }

    /**
     * Replaces the whole GPS list with a single point. Arguments come longitude first, matching
     * the LockGPSData constructor, so swapping them at a call site would store the coordinates
     * crosswise.
     */
    public void setGpsData(double gpsLong, double gpsLat, ZonedDateTime zdt) {
        this.lockGpsDataData = new ArrayList<>();
        this.lockGpsDataData.add(new LockGPSData(gpsLong, gpsLat, zdt));
    }

    public List<LockGPSData> getLockGpsDataData() {
        return lockGpsDataData;
    }

    /**
     * Like setGpsData, discards any earlier lock states and keeps only this one. Its id, error and
     * coordinates stay at their defaults.
     */
    public void setLockstates(int state, ZonedDateTime zdt) {
        this.lockstates = new ArrayList<>();
        this.lockstates.add(new Lockstate(state, zdt));
    }

    public List<Lockstate> getLockstates() {
        return lockstates;
    }

    /**
     * Replaces the alarm list with one alarm that carries only the time.
     */
    public void setAlarms(ZonedDateTime zdt) {
        this.alarms = new ArrayList<>();
        this.alarms.add(new Alarm(zdt));
    }

    public List<Alarm> getAlarms() {
        return alarms;
    }

    public boolean isFirebaseAnalyticsSend() {
        return isFirebaseAnalyticsSend;
    }

    public boolean isFirmwareDownloaded() {
        return isFirmwareDownloaded;
    }

    /**
     * Returns null when no long-term text is stored. Otherwise it decodes the Base64 text and
     * passes the bytes to Utils.decryptLongTerm together with the name the lock has right now. If
     * setName ran after the key was stored, that name differs from the one used when storing.
     */
    public byte[] getLongTermKey() {
        if (getLongTerm() == null) {
            return null;
        }

        return Utils.decryptLongTerm(Base64.decode(longTerm, Base64.DEFAULT), this.getName());
    }

    /**
     * Passes the key and the current name to Utils.encryptLongTerm, then stores the result as
     * Base64 text. The name is read here, so it must already be set when this runs. Base64.DEFAULT
     * output may contain line breaks, which the DEFAULT decoder in getLongTermKey accepts.
     */
    public void setLongTermKey(byte[] longTermKey) {
        this.setLongTerm(Base64.encodeToString(Utils.encryptLongTerm(longTermKey, this.getName()), Base64.DEFAULT));
    }

    public void setLongTerm(String longTerm) {
        this.longTerm = longTerm;
    }

    public String getLongTerm() {
        return longTerm;
    }

    /**
     * Prints identity, codes, state, versions, position, id and some flags. nickName, authId, the
     * ID strings, the long-term text and the three lists are left out.
     */
    @Override
    public String toString() {
        return "Lock{" +
                "macAddress='" + macAddress + '\'' +
                ", lockId='" + lockId + '\'' +
                ", name='" + name + '\'' +
                ", persCode='" + persCode + '\'' +
                ", shareCode='" + shareCode + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", lockState=" + lockState +
                ", firmwareVersion=" + firmwareVersion +
                ", hardwareVersion=" + hardwareVersion +
                ", gpsLong=" + gpsLong +
                ", gpsLat=" + gpsLat +
                ", isDoNotDisturbModeActivated=" + isDoNotDisturbModeActivated +
                ", isILockITPlus=" + isILockITPlus +
                ", isGPS=" + isGPS +
                ", isFirmwareDownloaded=" + isFirmwareDownloaded +
                ", id=" + id +
                '}';
    }

    /**
     * One lock-state record. The constructors set only state, time, id and the optional error;
     * lockstateId, timestamp and the coordinates are set afterwards through setters.
     */
    public static class Lockstate {
        private int id;

        private int lockstateId;

        private int state;
        private double latitude, longitude;
        /**
         * Boxed so that a missing error can be null; constructors that do not take it leave it
         * null.
         */
        private Integer lockError;
        private long timestamp;

        private ZonedDateTime zdt;

        /**
         * Package-private and used by Lock.setLockstates(int, ZonedDateTime); id stays 0.
         */
        Lockstate(int state, ZonedDateTime zdt) {
            this.state = state;
            this.zdt = zdt;
        }

        public Lockstate(int id, int state, ZonedDateTime zdt) {
            this.id = id;
            this.state = state;
            this.zdt = zdt;
        }

        public Lockstate(int id, int state, ZonedDateTime zdt, Integer lockError) {
            this.id = id;
            this.state = state;
            this.zdt = zdt;
            this.lockError = lockError;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getState() {
            return state;
        }

        public ZonedDateTime getZdt() {
            return zdt;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setZdt(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public int getLockstateId() {
            return lockstateId;
        }

        public void setLockstateId(int lockstateId) {
            this.lockstateId = lockstateId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public Integer getLockError() {
            return lockError;
        }

        public void setLockError(Integer lockError) {
            this.lockError = lockError;
        }


        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }


    /**
     * One GPS point. The JSON keys "lat" and "long" map onto latitude and longitude, and every
     * constructor takes longitude before latitude.
     */
    public static class LockGPSData {
        private int id;

        private int gpsId;

        @SerializedName("lat")
        private double latitude;
        @SerializedName("long")
        private double longitude;

        private long timestamp;

        private ZonedDateTime zdt;

        /**
         * Leaves zdt null and id 0.
         */
        LockGPSData(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        LockGPSData(double longitude, double latitude, ZonedDateTime zdt) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.zdt = zdt;
        }

        public LockGPSData(int id, double longitude, double latitude, ZonedDateTime zdt) {
            this.id = id;
            this.longitude = longitude;
            this.latitude = latitude;
            this.zdt = zdt;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public ZonedDateTime getZdt() {
            return zdt;
        }

        public void setZdt(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public int getGpsId() {
            return gpsId;
        }

        public void setGpsId(int gpsId) {
            this.gpsId = gpsId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * One alarm record holding a time. Its alarmId and timestamp are set only through setters
     * after construction.
     */
    public static class Alarm {
        private int id;

        private int alarmId;

        private long timestamp;

        private ZonedDateTime zdt;

        /**
         * Package-private and used by Lock.setAlarms(ZonedDateTime); id stays 0.
         */
        Alarm(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public Alarm(int id, ZonedDateTime zdt) {
            this.id = id;
            this.zdt = zdt;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public ZonedDateTime getZdt() {
            return zdt;
        }

        public void setZdt(ZonedDateTime zdt) {
            this.zdt = zdt;
        }

        public int getAlarmId() {
            return alarmId;
        }

        public void setAlarmId(int alarmId) {
            this.alarmId = alarmId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
