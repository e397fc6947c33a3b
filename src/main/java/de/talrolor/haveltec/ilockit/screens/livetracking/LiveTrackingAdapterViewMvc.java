package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.view.View;
import android.widget.ImageView;

import de.talrolor.haveltec.ilockit.screens.common.ViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;

/**
 * Row view of the live tracking list. The adapter sets the click listeners on the row and on its
 * direction icon itself.
 */
public interface LiveTrackingAdapterViewMvc extends ViewMvc {

    void bindLiveTrackingData(LiveTrackingData liveTrackingData);

    ImageView getDirection();

    View getItem();

    void setItemSelected(boolean selected);

    void setDirectionVisibility(int visibility);
}
