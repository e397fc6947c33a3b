package de.talrolor.haveltec.ilockit.power;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import de.talrolor.haveltec.ilockit.R;

/**
 * Some phone makers stop background apps with their own power manager. This finds that manager's
 * screen on the phone and offers a dialog that opens it, so the app can be allowed to keep its
 * connection to the lock.
 */
public class PowerManagement {

    /**
     * Auto-start and app protection screens of the makers' power managers.
     */
    private static final ComponentName[] POWER_MANAGER_COMPONENTS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    };

    public interface OnBatteryOptimizationAccepted {
        void onBatteryOptimizationAccepted();
    }

    public interface OnBatteryOptimizationCanceled {
        void onBatteryOptimizationCanceled();
    }

    /**
     * True when the phone has a power manager screen of its maker.
     */
    public static boolean isBatteryOptimizationAvailable(Context context) {
        return getPowerManagerIntent(context) != null;
    }

    public static String getMessageForBrand(Context context) {
        return context.getString(R.string.power_management_msg, Build.MANUFACTURER);
    }

    /**
     * Returns null when the phone has no power manager screen.
     */
    public static AlertDialog getBatteryOptimizationDialog(Context context) {
        return getBatteryOptimizationDialog(context, null, null);
    }

    /**
     * Returns null when the phone has no power manager screen. The callbacks may be null.
     */
    public static AlertDialog getBatteryOptimizationDialog(final Context context, final OnBatteryOptimizationAccepted accepted,
                                                           final OnBatteryOptimizationCanceled canceled) {
        final Intent intent = getPowerManagerIntent(context);
        if (intent == null) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.power_management_title))
                .setMessage(getMessageForBrand(context))
                .setPositiveButton(context.getString(R.string.open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(intent);
                        if (accepted != null) {
                            accepted.onBatteryOptimizationAccepted();
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canceled != null) {
                            canceled.onBatteryOptimizationCanceled();
                        }
                    }
                })
                .create();
    }

    private static Intent getPowerManagerIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName component : POWER_MANAGER_COMPONENTS) {
            Intent intent = new Intent().setComponent(component);
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}
