package de.talrolor.haveltec.ilockit.screens.logbook;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * One logbook row. Listeners receive taps on the map icon of a closed entry with a position.
 */
public interface LogbookAdapterViewMvc extends ObservableViewMvc<LogbookAdapterViewMvc.Listener> {

    interface Listener {
        void onMapClicked(Double longitude, Double latitude);
    }

    void bindLogbook(Logbook logbook);
}
