package de.talrolor.haveltec.ilockit.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.screens.common.SplashActivity;

/**
 * Navigation that leaves the current screen flow: restart, exit, stopping the background service.
 */
public class UtilsNavigator {

    private UtilsNavigator() {}

    /**
     * Starts the app again from its launcher screen in a new task, dropping all open screens.
     */
    public static void restartApplication(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stops the Bluetooth service that keeps the connection to the lock in the background.
     */
    public static void stopLongRunningService(Context context) {
        context.stopService(new Intent(context, LEService.class));
    }

    /**
     * Stops the Bluetooth service and closes all screens of the app.
     */
    public static void exit(Activity activity) {
        stopLongRunningService(activity);
        activity.finishAffinity();
    }
}
