/*
 * Holds one logbook entry: its event type, the time it happened and, depending on the constructor,
 * a lock state with an optional error code or a pair of coordinates. Entries are ordered by
 * historyTime through compareTo, oldest first.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import org.threeten.bp.ZonedDateTime;

public class Logbook implements Comparable<Logbook> {


    // Eigenschaften
    private Double longitude;
    private Double latitude;
    private Integer lockstate;
    private ZonedDateTime historyTime;
    private Integer lockstateError;
    private Event event;



    /**
     * The activity builds LOCKSTATE and LOCK_ERROR entries with the four-argument constructor and
     * ALARM entries with the two-argument one, so the event tells which optional fields a reader
     * can expect to be set.
     */
    public enum Event {
        LOCKSTATE,
        LOCK_ERROR,
        ALARM,
        GPS
    }

    // Konstruktor
    public Logbook(Event event, ZonedDateTime historyTime) {
        this.event = event;
        this.historyTime = historyTime;
    }


    public Logbook(Event event, Integer lockstate, ZonedDateTime historyTime, Integer lockstateErorr) {
        this.event = event;
        this.lockstate = lockstate;
        this.historyTime = historyTime;
        this.lockstateError = lockstateErorr;
    }

    /**
     * Leaves lockstate, lockstateError and historyTime null; only the coordinates and the event
     * are set.
     */
    public Logbook(Event event, Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.event = event;
    }

    //----------------------------------------------------------------------------------------------
    // public getter und setter Methoden
    //----------------------------------------------------------------------------------------------
    public Event getEvent() {
        return event;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Integer getLockstate() {
        return lockstate;
    }

    public ZonedDateTime getHistoryTime() {
        return historyTime;
    }

    public Integer getLockstateError() {
        return lockstateError;
    }

    public void setLockstateError(Integer lockstateError) {
        this.lockstateError = lockstateError;
    }


    @Override
    public int compareTo(Logbook logbook) {

        // Ascending by time, the reverse of the activity's SORT_BY_DATE. Example: an entry at
        // 10:00 compared with one at 11:00 gives a negative result.
        return this.getHistoryTime().compareTo(logbook.getHistoryTime());
    }
}
