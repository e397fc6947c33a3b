/*
 * Reports whether the app's package is exempt from the system's battery optimizations, using
 * PowerManager.isIgnoringBatteryOptimizations with the application context from StartApplication.
 * A false result means the system may restrict background work.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.os.PowerManager;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;

public class Check {

    private static final String LOG_TAG = Check.class.getName();

    public static boolean checkBatteryOptimization() {
        PowerManager pwrm = (PowerManager) StartApplication.getAppContext().getSystemService(StartApplication.getAppContext().POWER_SERVICE);
        String name = StartApplication.getAppContext().getPackageName();
        if(pwrm.isIgnoringBatteryOptimizations(name))
            return true;
        else
            return false;
    }
}
