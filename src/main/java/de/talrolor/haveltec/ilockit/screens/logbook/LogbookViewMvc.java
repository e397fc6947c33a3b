package de.talrolor.haveltec.ilockit.screens.logbook;

import android.graphics.drawable.Drawable;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

import java.util.Comparator;
import java.util.List;

/**
 * View contract for the logbook screen. Listeners receive taps on the filter icons, the clear icon
 * and the logging switch.
 */
public interface LogbookViewMvc extends ObservableViewMvc<LogbookViewMvc.Listener> {

    interface Listener {
        void onLockstateFilterClicked();

        void onAlarmFilterClicked();

        void onLockErrorFilterClicked();

        void onLogbookClearClicked();

        void onLoggingEnbledClicked();
    }

    void replaceAllEntrys(List<Logbook> entrys);

    void clearAdapter();

    void setAdapter(List<Logbook> logbookList, Comparator<Logbook> logbookComparator);

    void setLogbookFilter(LogbookFilterOptions option, Drawable drawable);

    void setLoggingEnabled(boolean enabled);
}
