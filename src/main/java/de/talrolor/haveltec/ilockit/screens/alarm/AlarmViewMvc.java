package de.talrolor.haveltec.ilockit.screens.alarm;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract of the alarm screen. Listeners hear the stop button.
 */
public interface AlarmViewMvc extends ObservableViewMvc<AlarmViewMvc.Listener> {
    interface Listener {
        void onStopAlarmClicked();
    }
}
