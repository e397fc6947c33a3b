/*
 * Runs at launch with no layout of its own. It removes old notification channels on Android 8 and
 * later, subscribes the device to Firebase messaging topics, then starts either the intro or the
 * home screen and finishes. Topic names take a de_ prefix when the default locale's language is
 * German and an en_ prefix for any other language. A general topic is always joined; the
 * marketing, outdated-firmware and battery-optimization topics are joined only when their
 * conditions hold.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Check;
import de.talrolor.haveltec.ilockit.helper.FirebaseHelper;
import de.talrolor.haveltec.ilockit.helper.NotificationManagerHelper;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.intro.IntroActivity;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

/**
 * Diese Activity wird direkt beim Start der App ausgeführt.
 * Es wird direkt mit der nächsten Activity verlinkt.
 */
public class SplashActivity extends AppCompatActivity  {

    private static final String LOG_TAG = SplashActivity.class.getName();

    private LockDatabase lockDatabase;
    private SharedPreferencesManager sharedPreferencesManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        lockDatabase = LockDatabase.getInstance(StartApplication.getAppContext());

        // Channels exist only from API 26 on. A failure to remove them is printed and the launch
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManagerHelper.removeOldChannels(this);
            } catch (NotificationManagerHelper.RemoveOldChannelsException ex){
                ex.printStackTrace();
            }

        }
        fcmSetUp();

        // Runs after fcmSetUp has started its work. The firmware check finishes in the background,
        // possibly after this activity has finished.
        showNextActivity();

    }

    private void fcmSetUp() {
        ZoneId zoneId = ZoneId.of("Europe/Paris");
        if (Locale.getDefault().getLanguage().equals("de")){
            FirebaseHelper.subscribeToTopic("de_android");
        } else {
            FirebaseHelper.subscribeToTopic("en_android");
        }

        // If the package lookup fails, installTime stays 0, the start of the epoch. The two-week
        // test below then passes and the marketing topic is joined.
        long installTime = 0;
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
                installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Example: for an app first installed ten days ago, install time plus two weeks lies four
        // days ahead, so now is not after it and no marketing topic is joined. After fourteen days
        // it is. isAfter compares instants, so the zones of the two values do not change the
        // result.
        ZonedDateTime installedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(installTime), zoneId).atZone(zoneId);

        if(ZonedDateTime.now().isAfter(installedDate.plusWeeks(2))){
            if (Locale.getDefault().getLanguage().equals("de")) {
                FirebaseHelper.subscribeToTopic("de_marketing");
            } else {
                FirebaseHelper.subscribeToTopic("en_marketing");
            }
        }

        // Firmware versions of 22 or below of the stored lock get the outdated-firmware topic.
        // StartApplication still holds the placeholder lock here, so the lock is loaded first.
        new DbGetAllForALock((lock, settings, keyFob) -> {
        if (lock != null && lock.getFirmwareVersion() <= 22) {
            if(Locale.getDefault().getLanguage().equals("de")){
                FirebaseHelper.subscribeToTopic("de_outdated_fw");
            } else {
                FirebaseHelper.subscribeToTopic("en_outdated_fw");
            }

        }
        }).execute();

        // Applies only on API 23 and later. The topic is joined when
        // Check.checkBatteryOptimization returns false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!Check.checkBatteryOptimization()) {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    FirebaseHelper.subscribeToTopic("de_battery_optimizing_on");
                } else {
                    FirebaseHelper.subscribeToTopic("en_battery_optimizing_on");
                }
            }
        }
    }

    private void showNextActivity() {
        // The flag defaults to true, so a first launch with nothing stored goes to the intro.
        if (sharedPreferencesManager.load("SHOW_WELCOME_INTRO", true)) {
            startActivity(new Intent(this, IntroActivity.class));
            // finish removes the splash from the back stack, so pressing back on the next screen
            // does not return here.
            finish();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            // Any extras on the launching intent are copied to the home intent, along with a flag
            // that asks home to open the ad dialog.
            if(getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Marks the intro as seen and opens the home screen the same way as the else branch of
     * showNextActivity.
     */
    private void goToHomeActivity() {
        sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
        Intent intent = new Intent(this, HomeActivity.class);
        if(getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("OPEN_FIREBASE_AD_DIALOG_FRAGMENT", true);
        }
        startActivity(intent);
        finish();
    }

}
