package de.talrolor.haveltec.ilockit.screens.logbook;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.screens.map.MapDialogFragment;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllLogbookData;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LogbookAdapter extends RecyclerView.Adapter<LogbookAdapter.LogbookViewHolder> implements LogbookAdapterViewMvc.Listener {

    private static final String LOG_TAG = LogbookAdapter.class.getName();


    private Context context;
    private final Comparator<Logbook> mComparator;

    private DbRemoveAllLogbookData dbRemoveAllLogbookData;

    /**
     * Order comes entirely from the comparator passed in. LogbookActivity passes newest-first.
     */
    private final SortedList<Logbook> sortedList = new SortedList<Logbook>(Logbook.class, new SortedList.Callback<Logbook>() {
        @Override
        public int compare(Logbook logbook, Logbook t1) {
            return mComparator.compare(logbook, t1);
        }

        @Override
        public void onChanged(int position, int count) {
            Log.d(LOG_TAG, "onChanged: ");
            notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(Logbook logbook, Logbook t1) {
            Log.d(LOG_TAG, "areContentsTheSame: ");
            // Always false, so every item the SortedList reports as changed gets rebound.
            return false;
        }

        @Override
        public boolean areItemsTheSame(Logbook oldItem, Logbook newItem) {
            Log.d(LOG_TAG, "areItemsTheSame: ");
            // Entries with the same historyTime count as the same item, whatever their event.
            // SortedList.add replaces one with the other, and addAll keeps only one of them.
            return oldItem.getHistoryTime().equals(newItem.getHistoryTime());
        }

        @Override
        public void onInserted(int position, int count) {
            Log.d(LOG_TAG, "onInserted: ");
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            Log.d(LOG_TAG, "onMoved: ");
            notifyItemMoved(fromPosition, toPosition);
        }
    });

    public LogbookAdapter(Context context, List<Logbook> logbooks, final Comparator<Logbook> mComparator) {

        this.context = context;
        // Must be assigned before addAll, because the SortedList callback's compare reads
        // mComparator.
        this.mComparator = mComparator;
        sortedList.addAll(logbooks);
    }


    @Override
    public LogbookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogbookAdapterViewMvc logbookAdapterViewMvc = new LogbookAdapterViewMvcImpl(LayoutInflater.from(context), parent);
        logbookAdapterViewMvc.registerListener(this);
        return new LogbookViewHolder(logbookAdapterViewMvc);
    }


    /**
     * In dieser Methode werden die verschiedenen View Eigenschaften wie Farbe, Text, Icon
     * für das Logbuch RecyclerView gesetzt.
     *
     *  Diese Methode wird immer aufgerufen, wenn ein neues Item in der Liste angezeigt wird.
     *
     * @param holder
     *           - ViewHolder, speichert alle Views die für ein Item benötigt werden
     * @param position
     *           - Indize des Items in der Liste
     *
     */
    @Override
    public void onBindViewHolder(LogbookViewHolder holder, int position) {

        Log.d(LOG_TAG, "onBindViewHolder: " + position);
        holder.viewMvc.bindLogbook(sortedList.get(position));

    }


    /**
     * getter-Methode für die Groesse der Liste.
     *
     */
    @Override
    public int getItemCount() {
        return sortedList.size();
    }




    /**
     * Prinzip:
     * Es wird die Klasse SortedList verwendet um die folgenden Methoden auszufuehren. Bei jeder dieser
     * Aktionen wird ein Callback aufgerufen.
     *
     */


    public void add(Logbook data) {
        this.sortedList.add(data);
    }

    public void add(List<Logbook> data) {
        this.sortedList.addAll(data);
    }

    public void remove(Logbook data) {
        this.sortedList.remove(data);
    }


    /**
     * Die batchedUpdates Methoden stellen sicher, dass, so lange der "Block" nicht verlassen wird,
     * keine Callback Methoden wie "onInserted", "onRemoved", etc. aufgerufen werden.
     */
    public void remove(List<Logbook> data) {

        sortedList.beginBatchedUpdates();
        Iterator<Logbook> iterator = data.iterator();
        while (iterator.hasNext()) {
            this.sortedList.remove(iterator.next());
        }
        sortedList.endBatchedUpdates();
    }


    /**
     * Loescht alle Logbuch-Daten des aktuellen Schlosses aus der Datenbank und leert die Liste.
     */
    public void clear() {

        // Deletion for the current lock runs in a background task. The list is emptied right away
        // without waiting for it to finish.
        this.dbRemoveAllLogbookData = new DbRemoveAllLogbookData();
        this.dbRemoveAllLogbookData.execute(StartApplication.getLock().getId());

        this.sortedList.clear();
    }

    public void replaceAll(List<Logbook> data) {
        // Batching sends one merged set of notifications for the clear and the add.
        this.sortedList.beginBatchedUpdates();
        this.sortedList.clear();
        this.sortedList.addAll(data);
        this.sortedList.endBatchedUpdates();
    }


    @Override
    public void onMapClicked(Double longitude, Double latitude) {

        MapDialogFragment mapDialog = MapDialogFragment.newInstance(longitude, latitude);
        // context must be a FragmentActivity, or this cast throws.
        ShowDialogHelper.showDialog(mapDialog, (FragmentActivity) context, "TAG_MAP");

    }


    static class LogbookViewHolder extends RecyclerView.ViewHolder {

        LogbookAdapterViewMvc viewMvc;

        LogbookViewHolder(LogbookAdapterViewMvc logbookAdapterViewMvc) {
            super(logbookAdapterViewMvc.getRootView());
            this.viewMvc = logbookAdapterViewMvc;

        }

    }
}
