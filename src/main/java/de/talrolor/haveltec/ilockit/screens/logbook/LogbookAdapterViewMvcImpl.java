/*
 * Binds one logbook entry to a reused list row. The row's text gets an event label and the entry
 * time on a second line, and the left icon shows the kind of event. The two map icons are shown or
 * hidden for each entry. Because rows are recycled, each handled branch sets both map icons'
 * visibility itself, so a previous entry's state does not carry over. A tap on the enabled map
 * icon is passed, with the entry's coordinates, to every listener registered through the
 * observable base class.
 */
package de.talrolor.haveltec.ilockit.screens.logbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import org.threeten.bp.format.DateTimeFormatter;

public class LogbookAdapterViewMvcImpl extends BaseObservableViewMvc<LogbookAdapterViewMvc.Listener> implements LogbookAdapterViewMvc {

    TextView tvEvent;
    /**
     * ivMap and ivDisableMap are alternatives. At most one of them is visible after a closed-state
     * bind, and both are hidden for every other handled event.
     */
    ImageView ivFilter, ivMap, ivDisableMap;


    public LogbookAdapterViewMvcImpl(LayoutInflater layoutInflater, ViewGroup parent) {
        // The row is inflated with attachToRoot false, so the list container attaches it itself.
        // The parent is passed only for its layout parameters.
        setRootView(layoutInflater.inflate(R.layout.history_list_item, parent, false));

        tvEvent = (TextView) findViewById(R.id.history_list_item_text);
        ivFilter = (ImageView) findViewById(R.id.history_list_item_iv);
        ivMap =  (ImageView) findViewById(R.id.history_list_item_map_iv);
        ivDisableMap =  (ImageView) findViewById(R.id.history_list_item_disable_map_iv);
    }

    @Override
    public void bindLogbook(final Logbook logbook) {
        // A null entry leaves the row exactly as the previous bind left it.
        if(logbook != null) {
            switch (logbook.getEvent()) {
                case LOCKSTATE:
                    // Lockstate is a nullable number, checked for null before each comparison. A
                    // value of 0 shows the opened text and icon and 1 shows the closed text and
                    // icon. Null or any other value changes no view in this bind.
                    if (logbook.getLockstate() != null && logbook.getLockstate() == 0) {
                        ivMap.setVisibility(View.GONE);
                        ivDisableMap.setVisibility(View.GONE);
                        tvEvent.setText(getContext().getString(R.string.history_entry_opened) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                        ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_geoeffnet));
                    } else if (logbook.getLockstate() != null && logbook.getLockstate() == 1) {
                        tvEvent.setText(getContext().getString(R.string.history_entry_closed) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                        ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_geschlossen));
                        // The map is offered only when both coordinates are non-zero. For example,
                        // longitude 13.4 with latitude 0 falls to the else branch and shows the
                        // disabled icon instead.
                        if (logbook.getLongitude() != 0d && logbook.getLatitude() != 0d) {
                            ivMap.setVisibility(View.VISIBLE);
                            ivDisableMap.setVisibility(View.GONE);
                            // A new click listener is set on each bind in this branch and replaces
                            // the one from the row's previous entry, so the captured logbook is
                            // the one currently shown.
                            ivMap.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    for (LogbookAdapterViewMvc.Listener listener : getListeners()) {
                                        // The coordinates are passed in longitude, latitude order.
                                        listener.onMapClicked(logbook.getLongitude(), logbook.getLatitude());
                                    }
                                }
                            });
                        } else {
                            ivDisableMap.setVisibility(View.VISIBLE);
                            ivMap.setVisibility(View.GONE);
                        }
                    }
                    break;
                case ALARM:
                    ivMap.setVisibility(View.GONE);
                    ivDisableMap.setVisibility(View.GONE);
                    tvEvent.setText(getContext().getString(R.string.history_entry_alarm) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                    ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_alarm));
                    break;
                case LOCK_ERROR:
                    // Only error codes 81, 82 and 83 are rendered, all with the same error icon.
                    // Any other code leaves the row unchanged.
                    switch (logbook.getLockstateError()){
                        case 81: //lock has to be moved
                            ivMap.setVisibility(View.GONE);
                            ivDisableMap.setVisibility(View.GONE);
                            tvEvent.setText(getContext().getString(R.string.history_error_move_lock) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                            ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_schliessfehler));
                            break;
                        case 82: //BLOCKED_WHILE_CLOSING
                            ivMap.setVisibility(View.GONE);
                            ivDisableMap.setVisibility(View.GONE);
                            tvEvent.setText(getContext().getString(R.string.history_error_lock_blocked_while_closing) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                            ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_schliessfehler));
                            break;
                        case 83: //BLOCKED_WHILE_OPENING
                            ivMap.setVisibility(View.GONE);
                            ivDisableMap.setVisibility(View.GONE);
                            tvEvent.setText(getContext().getString(R.string.history_error_lock_blocking_while_opening) + "\n" + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(logbook.getHistoryTime()));
                            ivFilter.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_log_schliessfehler));
                            break;
                    }
                    break;
            }
        }
    }
}
