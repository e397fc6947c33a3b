package de.talrolor.haveltec.ilockit.bluetooth.services;

import android.app.Activity;

import de.talrolor.haveltec.ilockit.common.notification.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's DFU service: the library runs the firmware update in it. Its notification opens
 * NotificationActivity, which returns to the app.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
