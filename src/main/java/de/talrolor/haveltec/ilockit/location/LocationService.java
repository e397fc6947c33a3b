package de.talrolor.haveltec.ilockit.location;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllCacheAndStartUploadWoker;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Stores the lock state entry it is started for (extras LOCKSTATE_ID, LOCKSTATE_STATE and
 * LOCKSTATE_TIME) with the phone's position, so the logbook shows where the lock was closed; the
 * position is also kept as the last one (the map and the shared code show it) and, for a GPS lock,
 * sent to the server. Runs in the foreground while it works, then stops.
 */
public class LocationService extends Service {

    private static final String LOG_TAG = LocationService.class.getName();

    private static final String CHANNEL_LOCATION_SERVICE_ID = "NOTIFICATION_CHANNEL_LOCATION_FORGROUND_SERVICE";
    private static final int NOTIFICATION_ID = 122;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Utils.isOreoOrHigher()) {
            NotificationManagerHelper.createLocationForegroundChannel(this);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_LOCATION_SERVICE_ID)
                .setSmallIcon(R.drawable.ilockit_app_drawer_alpha)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_location_service_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());

        if (intent != null) {
            storeLockstate(intent);
        }

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Like every lock state entry, it is only stored while logging is on.
     */
    private void storeLockstate(Intent intent) {
        Lock.Lockstate lockstate = new Lock.Lockstate(intent.getIntExtra("LOCKSTATE_ID", 0),
                intent.getIntExtra("LOCKSTATE_STATE", 1),
                Converters.fromTimestampToZonedDateTimeUTC(intent.getLongExtra("LOCKSTATE_TIME", System.currentTimeMillis())));

        Location location = getLastLocation();
        if (location != null) {
            lockstate.setLatitude(location.getLatitude());
            lockstate.setLongitude(location.getLongitude());
            SharedPreferencesManager.getInstance().saveGPS(location.getLatitude(), location.getLongitude());
            if (StartApplication.getLock() != null && StartApplication.getLock().isGPS()) {
                cachePosition(location, lockstate.getZdt());
            }
        } else {
            Log.w(LOG_TAG, "storeLockstate: no position known, stored without one");
        }

        if (StartApplication.getLock() != null && StartApplication.getLock().isLogginOn()) {
            new DbAddLockstate().execute(lockstate);
        }
    }

    /**
     * A GPS lock's server gets the phone's position too: it is cached and the cache uploaded. Both
     * run in turn on AsyncTask's serial executor; a position the upload misses stays cached.
     */
    private void cachePosition(Location location, ZonedDateTime time) {
        Cache cache = new Cache(0, StartApplication.getLock().getLockId(), location.getLatitude(), location.getLongitude(),
                time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")));
        AsyncTask.execute(() -> LockDatabase.getInstance(this).cacheDao().insert(cache));
        new DbGetAllCacheAndStartUploadWoker(cached -> { }).execute();
    }

    /**
     * The latest position the phone knows, from GPS or else the network; null without permission.
     */
    private Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "getLastLocation: location permission missing!");
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
