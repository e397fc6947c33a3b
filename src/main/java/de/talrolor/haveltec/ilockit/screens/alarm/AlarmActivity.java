/*
 * Listens to its view only between onStart and onStop, so clicks while the screen is stopped reach
 * nobody; a stop click is passed on as a broadcast before the screen finishes.
 */
package de.talrolor.haveltec.ilockit.screens.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import de.talrolor.haveltec.ilockit.common.receiver.NotificationReceiver;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;

/**
 * Shown when the lock raises the alarm. Stopping it does what the alarm notification's stop
 * action does, then the screen closes.
 */
public class AlarmActivity extends BaseActivity implements AlarmViewMvc.Listener {

    private static final String LOG_TAG = AlarmActivity.class.getName();

    private AlarmViewMvc alarmViewMvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No parent: setContentView attaches the root itself.
        alarmViewMvc = new AlarmViewMvcImpl(LayoutInflater.from(this), null);
        setContentView(alarmViewMvc.getRootView());
    }

    @Override
    protected void onStart() {
        super.onStart();
        alarmViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so the view never holds a stopped activity as
        // listener.
        alarmViewMvc.unregisterListener(this);
    }

    @Override
    public void onStopAlarmClicked() {
        Log.d(LOG_TAG, "onStopAlarmClicked: ");
        // Naming the receiver class makes the broadcast explicit, so only NotificationReceiver
        // gets it.
        Intent stopIntent = new Intent(this, NotificationReceiver.class);
        stopIntent.putExtra("STOP_ALARM", "ALARM");
        sendBroadcast(stopIntent);
        finish();
    }
}
