package de.talrolor.haveltec.ilockit.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.threeten.bp.ZonedDateTime;

/** The GPS subscription check (plain rules: the app itself is not started). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsSubscriptionLicenseHelperTest {

    @Test
    public void validBeforeTheDayOfExpiryOrWithoutAnExpiryDate() {
        AndroidThreeTen.init(RuntimeEnvironment.getApplication());
        // The server's form: date and time are read as Paris time, the offset is left out.
        Lock lock = gpsLock("2024-02-29T23:00:00.000+0000");
        assertTrue(GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, at("2024-02-28T23:59")));
        assertFalse("expired", GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, at("2024-02-29T08:00")));
        assertFalse("expired", GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, at("2025-01-01T08:00")));
        assertFalse("unreadable", GpsSubscriptionLicenseHelper.isLockLicenseValid(gpsLock("2024-02"), at("2023-01-01T08:00")));

        // The text "null" is what a lock without an expiry date stores.
        assertTrue(GpsSubscriptionLicenseHelper.isLockLicenseValid(gpsLock("null"), at("2030-01-01T08:00")));
    }

    private static Lock gpsLock(String expireDate) {
        Lock lock = new Lock("C0:FF:EE:00:00:05", "1001", "LOCK-05", "1,2,3", "NULL", 80, 1, 0.0, 0.0, 45, 3,
                false, false, false, true, true, true, true, "NULL", "NULL", expireDate, "NULL");
        StartApplication.setLock(lock);
        return lock;
    }

    private static ZonedDateTime at(String parisTime) {
        return ZonedDateTime.parse(parisTime + ":00+01:00[Europe/Paris]");
    }
}
