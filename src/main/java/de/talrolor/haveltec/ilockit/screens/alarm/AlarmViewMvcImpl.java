/*
 * Inflates the alarm screen layout and turns a tap on its stop button into onStopAlarmClicked for
 * each listener registered at the moment of the tap.
 */
package de.talrolor.haveltec.ilockit.screens.alarm;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class AlarmViewMvcImpl extends BaseObservableViewMvc<AlarmViewMvc.Listener> implements AlarmViewMvc {

    public AlarmViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        // Passing false as the last argument leaves the inflated layout unattached, so the parent
        // only supplies layout parameters and the root view is attached by whoever shows it.
        setRootView(inflater.inflate(R.layout.activity_alarm, parent, false));

        Button btnStopAlarm = findViewById(R.id.activity_alarm_stop_btn);
        btnStopAlarm.setOnClickListener(v -> {
            for (Listener listener : getListeners()) {
                listener.onStopAlarmClicked();
            }
        });
    }
}
