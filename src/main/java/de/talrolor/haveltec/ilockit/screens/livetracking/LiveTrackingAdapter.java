/*
 * Lists live tracking positions in a RecyclerView under one fixed header row. The data lives in a
 * SortedList ordered by the comparator passed in, and its callback forwards every change to the
 * adapter shifted by one, so list index i is adapter position i + 1. Each position row shows its
 * data and is highlighted when it is the focused row. It also offers a direction icon that opens a
 * maps route to its coordinates. A tap on a row moves the focus there and reports that row's data
 * to the registered OnItemClickListener.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

import java.util.Comparator;
import java.util.List;

public class LiveTrackingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = LiveTrackingAdapter.class.getName();

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_SUB = 1;

    private Context context;

    private final SortedList<LiveTrackingData> sortedList;

    private final Comparator<LiveTrackingData> comparator;

    /**
     * Adapter position of the highlighted row, header included; the start value 0 is the header,
     * so no position row is highlighted until a tap or a call to setSelectedItem.
     */
    private int focuesdItem = 0;

    private LiveTrackingAdapter.OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClicked(LiveTrackingData liveTrackingData);
    }


    public LiveTrackingAdapter(Context context,List<LiveTrackingData> liveTrackingDataList, Comparator<LiveTrackingData> comparator) {
        this.context = context;

        this.comparator = comparator;

        sortedList = new SortedList<>(LiveTrackingData.class, new SortedList.Callback<LiveTrackingData>() {
            @Override
            public int compare(LiveTrackingData a, LiveTrackingData b) {
                return LiveTrackingAdapter.this.comparator.compare(a,b);
            }

            // SortedList positions are list indices; the header row shifts them by one.
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position + 1, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position + 1, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition + 1, toPosition + 1);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position + 1, count);
            }

            @Override
            public boolean areContentsTheSame(LiveTrackingData oldItem, LiveTrackingData newItem) {
                // Always false, so adding an item that SortedList treats as already present fires
                // onChanged and rebinds its row even if nothing differs.
                return false;
            }

            @Override
            public boolean areItemsTheSame(LiveTrackingData item1, LiveTrackingData item2) {
                // Two entries with the same date-time count as one item: when the comparator also
                // returns 0 for them, SortedList replaces the old entry instead of adding a second
                // row.
                return item1.getDateTime().equals(item2.getDateTime());
            }
        });

        // Add all live tracking data from parameter list to the sorted list to start with
        sortedList.addAll(liveTrackingDataList);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_HEADER) {
            LiveTrackingAdapterViewMvcImpl mvc = new LiveTrackingAdapterViewMvcImpl(
                    LayoutInflater.from(context), parent, LiveTrackingLocationViewType.HEADER);
            return new LiveTrackingAdapter.ViewHolderHeader(mvc);
        } else if (viewType == VIEW_TYPE_SUB) {
            // Init LiveTrackingAdapterViewMvcImpl with layout live_tracking_position_list_sub_item
            LiveTrackingAdapterViewMvcImpl mvc = new LiveTrackingAdapterViewMvcImpl(LayoutInflater.from(context), parent, LiveTrackingLocationViewType.SUB);
            return new LiveTrackingAdapter.ViewHolderSub(mvc);
        }else {
            // getItemViewType returns only the two constants above, so this branch is not reached.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position){
        // The header row has nothing to bind, so only position rows are handled.
        if (holder.getItemViewType() == VIEW_TYPE_SUB) {
            final LiveTrackingAdapter.ViewHolderSub mViewHolder = ((LiveTrackingAdapter.ViewHolderSub) holder);


            // offset for the header
            mViewHolder.liveTrackingAdapterViewMvc.bindLiveTrackingData(sortedList.get(position-1));
            // Highlight and direction icon follow the focused position; INVISIBLE keeps the icon's
            // space, so unfocused rows keep the same layout.
            mViewHolder.liveTrackingAdapterViewMvc.setItemSelected(focuesdItem==position);
            mViewHolder.liveTrackingAdapterViewMvc.setDirectionVisibility(focuesdItem==position ? View.VISIBLE : View.INVISIBLE);


            mViewHolder.liveTrackingAdapterViewMvc.getItem().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old focused row is refreshed to drop its highlight, then the tapped row
                    // is refreshed to gain it. getAdapterPosition is read at tap time because
                    // inserts can shift the row without rebinding it. registerListener must have
                    // been called first, since the listener is used without a null check. For
                    // example, a tap on adapter row 3 reports sortedList.get(2).
                    notifyItemChanged(focuesdItem);
                    focuesdItem = holder.getAdapterPosition();
                    notifyItemChanged(focuesdItem);
                    onItemClickListener.onItemClicked(sortedList.get(focuesdItem-1));
                }
            });

            mViewHolder.liveTrackingAdapterViewMvc.getDirection().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a maps directions URL whose destination is this row's
                    // "latitude,longitude", e.g. 52.4,13.06, and hands it to whichever app handles
                    // ACTION_VIEW for it.
                    Uri.Builder directionsBuilder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps")
                            .appendPath("dir")
                            .appendPath("")
                            .appendQueryParameter("api", "1")
                            .appendQueryParameter("destination", sortedList.get(holder.getAdapterPosition()-1).getLatitude() +","+ sortedList.get(holder.getAdapterPosition()-1).getLongitude());

                    String urlString = directionsBuilder.build().toString();
                    Log.d("Directions", urlString);

                    Intent directionsIntent = new Intent(Intent.ACTION_VIEW);
                    directionsIntent.setData(Uri.parse(urlString));
                    context.startActivity(directionsIntent);
                }
            });
        }
    }

    /**
     * Getter of sortedList
     * @return the sorted list of live tracking data
     */
    public SortedList<LiveTrackingData> getSortedList() {
        // Changes made through the returned list still pass through the callback, so the adapter
        // stays in step; its indices are list indices, one less than adapter positions.
        return sortedList;
    }


    /**
     * Takes an adapter position with the header counted, because onBindViewHolder compares it
     * directly with the bound position; passing a list index would select the row above the
     * intended one, or nothing for index 0.
     */
    public void setSelectedItem(int position){
        notifyItemChanged(focuesdItem);
        focuesdItem = position;
        notifyItemChanged(position);
    }

    /**
     * Add a single live tracking data to sortedList
     * @param liveTrackingData - data for adding into sortedList
     */
    public void add( LiveTrackingData liveTrackingData) {
        sortedList.add(liveTrackingData);
    }

    /**
     * Add a list of live tracking data to sortedList
     * @param liveTrackingDataList - list of live tracking data for adding into sortedList
     */
    public void add( List<LiveTrackingData> liveTrackingDataList) {
        sortedList.addAll(liveTrackingDataList);
    }

    public void registerListener(LiveTrackingAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still gives a count of 1, and three
        // positions give 4.
        return sortedList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_SUB;
        }
    }

    class ViewHolderHeader extends RecyclerView.ViewHolder {

        public ViewHolderHeader(LiveTrackingAdapterViewMvc liveTrackingAdapterViewMvc) {
            super(liveTrackingAdapterViewMvc.getRootView());
        }
    }

    class ViewHolderSub extends RecyclerView.ViewHolder {
        /**
         * Kept so onBindViewHolder can bind data and attach listeners; the header holder needs
         * only its root view.
         */
        private LiveTrackingAdapterViewMvc liveTrackingAdapterViewMvc;

        public ViewHolderSub(LiveTrackingAdapterViewMvc liveTrackingAdapterViewMvc) {
            super(liveTrackingAdapterViewMvc.getRootView());
            this.liveTrackingAdapterViewMvc = liveTrackingAdapterViewMvc;
        }
    }
}
