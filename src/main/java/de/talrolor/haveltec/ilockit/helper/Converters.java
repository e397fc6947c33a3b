/*
 * Converts between epoch milliseconds and ZonedDateTime using the ThreeTen backport, and passes
 * null through unchanged in every method. fromTimestampToZonedDateTime places the instant in the
 * device's default zone, while the UTC variant uses UTC. So the same millis, for example 3600000,
 * read as 01:00 in UTC and shift by the local offset otherwise. zoneDateTimeToTimestamp drops the
 * zone and returns the instant's millis.
 */
package de.talrolor.haveltec.ilockit.helper;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class Converters {

    private static final String LOG_TAG = Converters.class.getName();

    public static ZonedDateTime fromTimestampToZonedDateTime(Long value) {
        return value == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZonedDateTime.now().getZone()).atZone(ZonedDateTime.now().getZone());
    }

    public static Long zoneDateTimeToTimestamp(ZonedDateTime zonedDateTime) {
        return zonedDateTime == null ? null : zonedDateTime.toInstant().toEpochMilli();
    }
    
    public static ZonedDateTime fromTimestampToZonedDateTimeUTC(Long value) {
        return value == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(value), ZoneOffset.UTC).atZone(ZoneOffset.UTC);
    }
    
}
