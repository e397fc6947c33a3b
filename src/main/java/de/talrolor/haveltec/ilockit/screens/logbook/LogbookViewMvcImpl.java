/*
 * Builds the logbook screen from its layout: a vertical list of entries and five icon buttons for
 * the three event filters, clearing the log and switching logging on or off. Each button tap is
 * passed to every registered listener with no logic here, and the listener decides what changes.
 * The list adapter is created only in setAdapter, so that call must come before replaceAllEntrys
 * or clearAdapter, which otherwise dereference a null adapter. The filter and logging icons are
 * set from outside through setLogbookFilter and setLoggingEnabled.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import java.util.Comparator;
import java.util.List;

public class LogbookViewMvcImpl extends BaseObservableViewMvc<LogbookViewMvc.Listener> implements LogbookViewMvc {

    private RecyclerView rvLogbook;
    private ImageView ivLockStateFilter, ivLockErrorFilter, ivAlarmFilter, ivClear, ivOnOffLogging;

    /**
     * This is null until setAdapter runs, and each later setAdapter call replaces it rather than
     * reusing it.
     */
    private LogbookAdapter adapter;

    public LogbookViewMvcImpl(LayoutInflater layoutInflater, ViewGroup parent) {
        setRootView(layoutInflater.inflate(R.layout.activity_logbook, parent, false));

        rvLogbook = (RecyclerView) findViewById(R.id.activity_logbook_rv);
        ivLockStateFilter = (ImageView) findViewById(R.id.activity_logbook_filter_lock_states_iv);
        ivLockErrorFilter = (ImageView) findViewById(R.id.activity_logbook_filter_lock_errors_iv);
        ivAlarmFilter = (ImageView) findViewById(R.id.activity_logbook_filter_alarm_iv);
        ivClear = (ImageView) findViewById(R.id.activity_logbook_clear_iv);
        ivOnOffLogging = (ImageView) findViewById(R.id.activity_logbook_log_on_off_iv);

        // All five click handlers read getListeners at tap time, so listeners registered after
        // construction still receive events.
        ivLockStateFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onLockstateFilterClicked();
                }
            }
        });

        ivAlarmFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onAlarmFilterClicked();
                }
            }
        });

        ivLockErrorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onLockErrorFilterClicked();
                }
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onLogbookClearClicked();
                }
            }
        });

        ivOnOffLogging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listener listener : getListeners()) {
                    listener.onLoggingEnbledClicked();
                }
            }
        });

        // This runs after the buttons are wired. The adapter is attached later by setAdapter, so
        // the list shows nothing until then.
        initRecyclerView();
    }

    private void initRecyclerView(){

        // improve performance because content changes do not change the layout size of
        // the RecyclerView.
        rvLogbook.setHasFixedSize(true);

        // use a linear layout manager.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rvLogbook.setLayoutManager(mLayoutManager);

    }


    @Override
    public void replaceAllEntrys(List<Logbook> entrys) {
        // The comparator passed to setAdapter was handed to the adapter, and this method only
        // forwards the new list.
        adapter.replaceAll(entrys);
    }

    @Override
    public void clearAdapter() {
        adapter.clear();
    }

    @Override
    public void setAdapter(List<Logbook> logbookList, Comparator<Logbook> logbookComparator) {
        // Builds a new adapter from the caller's list and comparator and attaches it, discarding
        // any previous adapter.
        adapter = new LogbookAdapter(getContext(), logbookList, logbookComparator);
        rvLogbook.setAdapter(adapter);
    }

    @Override
    public void setLogbookFilter(LogbookFilterOptions option, Drawable drawable) {
        // The caller supplies the drawable for the chosen filter. Options other than these three
        // leave every icon unchanged.
        switch (option) {
            case LOCK_ERROR:
                ivLockErrorFilter.setImageDrawable(drawable);
                break;
            case LOCK_STATE:
                ivLockStateFilter.setImageDrawable(drawable);
                break;
            case ALARM:
                ivAlarmFilter.setImageDrawable(drawable);
                break;
        }
    }

    @Override
    public void setLoggingEnabled(boolean enabled) {
        // Only the icon changes here. The logging flag itself is kept by whoever calls this
        // method.
        if(enabled){
            ivOnOffLogging.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_on));
        } else {
            ivOnOffLogging.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_off));
        }
    }
}
