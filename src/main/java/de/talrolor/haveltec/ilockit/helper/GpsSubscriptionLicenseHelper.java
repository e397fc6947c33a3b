/*
 * Decides whether a GPS lock's subscription is still valid on the day of a given timestamp.
 * isLockLicenseValid throws on a null lock, a null timestamp or a non-GPS lock, then compares the
 * lock's expire date with the timestamp's date. The two public static flags can force the returned
 * value instead.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.util.Log;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public final class GpsSubscriptionLicenseHelper {

    public static final String LOG_TAG = GpsSubscriptionLicenseHelper.class.getName();

    public static boolean useDebugValue = false;
    public static boolean isLockLicenseValidDebugValue = false;

    private GpsSubscriptionLicenseHelper() {}

    public static boolean isLockLicenseValid(Lock lock, ZonedDateTime timestamp) {
        boolean isLicenseValid = true;
        if(lock == null) {
            throw new RuntimeException("Lock cannot be null!");
        } else if (timestamp == null) {
            throw new RuntimeException("Timestamp for license check cannot be null!");
        } else if (!lock.isGPS()) {
            throw new IllegalArgumentException("License check only on GPS lock possible!");
        }

        // When the app's current lock holds the text "null" as its expire date, no comparison runs
        // and the result stays true. A parse failure of any kind makes the result false.
        if(!StartApplication.getLock().getExpireDate().equals("null")) {
            try {
                //parse date and time part of the expire date in the Europe/Paris zone
                ZonedDateTime expireTime = ZonedDateTime.parse(lock.getExpireDate().substring(0, 19),
                        DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.of("Europe/Paris")));

                LocalDate expireDate = expireTime.toLocalDate();
                LocalDate nowDate = timestamp.toLocalDate();
                Log.d(LOG_TAG, "License check: expireTime: " + expireTime + " expireDate=" + expireDate + " nowDate=" + nowDate);

                // Only calendar days are compared, and the comparison is strict, so on the expiry
                // day itself the license is already invalid. The timestamp's date is taken in the
                // timestamp's own zone.
                isLicenseValid = expireDate.isAfter(nowDate);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error reading expire date!");
                e.printStackTrace();
                isLicenseValid = false;
            }
        }

        Log.d(LOG_TAG, "License valid: " + isLicenseValid);
        // With useDebugValue set, isLockLicenseValidDebugValue is returned whatever the check
        // found. The argument checks above still throw.
        return GpsSubscriptionLicenseHelper.useDebugValue ? GpsSubscriptionLicenseHelper.isLockLicenseValidDebugValue : isLicenseValid;
    }
}
