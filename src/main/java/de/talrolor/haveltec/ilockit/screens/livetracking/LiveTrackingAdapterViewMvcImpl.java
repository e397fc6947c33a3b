/*
 * Builds one row view of the live tracking list, either the header or a position row, and fills a
 * position row from a LiveTrackingData. The constructor inflates the layout for the given type and
 * looks up child views only for SUB. The binding, getter and setter methods therefore work only on
 * SUB instances. The adapter creates HEADER instances only for their root view.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

import org.threeten.bp.format.DateTimeFormatter;

public class LiveTrackingAdapterViewMvcImpl extends BaseViewMvc implements LiveTrackingAdapterViewMvc {

    private TextView tvDate;
    private TextView tvAccuracy;
    private TextView tvTime;
    private ImageView ivType;
    private ImageView ivDirection;
    private View viewStroke;

    public LiveTrackingAdapterViewMvcImpl(LayoutInflater inflater,
                                          ViewGroup parent,
                                          LiveTrackingLocationViewType liveTrackingLocationViewType) {
        // init view by using layout items
        switch (liveTrackingLocationViewType) {
            case HEADER:
                setRootView(inflater.inflate(R.layout.live_tracking_position_list_header_item, parent, false));
                break;
            case SUB:
                setRootView(inflater.inflate(R.layout.live_tracking_position_list_sub_item, parent, false));
                tvDate = findViewById(R.id.live_tracking_list_sub_date_tv);
                tvAccuracy = findViewById(R.id.live_tracking_list_sub_accuracy_tv);
                tvTime = findViewById(R.id.live_tracking_list_sub_time_tv);
                ivDirection = findViewById(R.id.live_tracking_list_sub_direction_iv);
                ivType = findViewById(R.id.live_tracking_list_sub_type_iv);
                viewStroke = findViewById(R.id.live_tracking_list_sub_stroke_view);
                break;
        }

    }

    @Override
    public void bindLiveTrackingData(LiveTrackingData liveTrackingData) {
        // Set date label
        tvDate.setText(liveTrackingData.getDateTime().format(
                DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        // Set time label
        tvTime.setText(liveTrackingData.getDateTime().format(
                DateTimeFormatter.ofPattern("HH:mm")));

        // The satellite count sets the accuracy label: 13 or more is high, 7 to 12 is medium, and
        // anything below 7, zero included, is low; 9, for example, gives medium.
        if (liveTrackingData.getSatellite() >= 13) {
            tvAccuracy.setText(R.string.accuracy_high);
        } else if (liveTrackingData.getSatellite() >= 7) {
            tvAccuracy.setText(R.string.accuracy_medium);
        } else {
            tvAccuracy.setText(R.string.accuracy_low);
        }
        // Only TOPIN and APP set an icon; any other protocol value leaves the image as it was.
        switch (liveTrackingData.getProtocol()){
            case TOPIN:
                ivType.setImageDrawable(getContext().getDrawable(R.drawable.ic_bell_outline_black));
                break;
            case APP:
                ivType.setImageDrawable(getContext().getDrawable(R.drawable.ic_lock_outline_black));
                break;
        }
    }

    @Override
    public ImageView getDirection() {
        return ivDirection;
    }

    @Override
    public View getItem() {
        // The stroke view is returned as the row's tap target, and the adapter attaches its click
        // listener to it.
        return viewStroke;
    }

    @Override
    public void setItemSelected(boolean selected) {
        // The selected state is set on the same view that takes the taps.
        viewStroke.setSelected(selected);
    }

    @Override
    public void setDirectionVisibility(int visibility) {
        ivDirection.setVisibility(visibility);
    }
}
