/*
 * Shows a tracked device's recent positions as a list in a bottom sheet and as markers, accuracy
 * circles and route polylines on a map, and adds live positions pushed over a web socket. onCreate
 * picks the device and time window, asks for the device status and the position history, and opens
 * the socket in a background task. onPositionsFetched parses the positions, sorts them newest
 * first, trims or splits them into lock and app lists, builds the adapter and only then requests
 * the map. Because of that order, onMapReady finds trackingData set and polylineOptions sized. The
 * fill methods reset polylineCount and size polylineOptions, and the map setup and
 * onLocationChanged then write route segments into that array.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.network.LiveTrackingClient;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.screens.common.model.LiveTrackingData;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Acts as the callback target for the map, the position and device requests, the live socket
 * client, marker taps and list item taps; the position, socket and device-state callbacks post
 * their view work through runOnUiThread.
 */
public class LiveTrackingActivity extends BaseNavDrawerActivity implements OnMapReadyCallback,
        UseCasePositions.Listener, LiveTrackingClient.Listener, GoogleMap.OnMarkerClickListener,
        LiveTrackingAdapter.OnItemClickListener, UseCaseDevices.Listener {

    private static final String LOG_TAG = LiveTrackingActivity.class.getName();

    private RecyclerView rvLiveTracking;
    private LiveTrackingAdapter adapter;
    private LiveTrackingClient client;

    /**
     * Marker at the newest point drawn by onMapReady; onLocationChanged later overwrites it with
     * the previous live marker before turning that into a plain dot.
     */
    private Marker latestMarker;
    /**
     * Bike-icon marker for the most recent live point; null until the first live point arrives.
     */
    private Marker newestMarker;
    private MapView mapView;
    private GoogleMap googleMap;

    private UseCasePositions useCasePositions;
    private UseCaseDevices useCaseDevices;

    /**
     * Device whose positions, status and live updates are requested; taken from the intent extra
     * or the current lock, and replaced on a lock switch.
     */
    private String deviceId;
    /**
     * Start of the history window as a UTC string in the pattern yyyy-MM-dd'T'HH:mm'Z'; reused
     * when a renewed session fetches positions again.
     */
    private String from;

    private TextView tvSearchForLocation;
    private ProgressBar pbSearchForLocation;

    private TextView tvDeviceState;
    private ImageView ivSignalSound;
    private ImageView ivShowMore;
    private LinearLayout llBottomSheet;

    /**
     * One slot per route segment, and slots left null are skipped when drawing. Sized by the fill
     * methods, or by onLocationChanged if it is still null.
     */
    private PolylineOptions[] polylineOptions;
    /**
     * Index of the segment currently being appended to; reset to 0 before each rebuild and
     * advanced after each end-of-route point.
     */
    private int polylineCount = 0;
    /**
     * Number of segments the current data need: 1, plus one for each lock point followed by an app
     * point in filtered mode.
     */
    private int polylineArraySize = 1;

    /**
     * App-protocol points from the latest fetch.
     */
    private ArrayList<LiveTrackingData> appTrackingData;
    /**
     * Lock-protocol points from the latest fetch in newest-first order; every route polyline built
     * from history comes from this list.
     */
    private ArrayList<LiveTrackingData> lockTrackingData;

    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Socket state, set by connectBlocking and by onOpen and onClosed; a renewed session reopens
     * the socket only when this is false.
     */
    private boolean isConnected;

    /**
     * The single accuracy circle on the map; the tap handlers remove it before drawing a new one.
     */
    private Circle circle;
    /**
     * The adapter's SortedList, shared with the map code so markers and list rows come from the
     * same ordered data.
     */
    private SortedList<LiveTrackingData> trackingData;
    /**
     * Last filter choice in days, handed to the filter dialog so it opens on the current choice.
     */
    private int minusDays = 0;
    /**
     * False for the default view and true once the user picks a filter. It selects between trimmed
     * lock-only processing and full app-and-lock processing, in both parsing and drawing. Reset on
     * lock switch.
     */
    private boolean isUserFilterPositons = false;

    /**
     * Orders newest first by comparing the second argument's time to the first's, so index 0 of
     * every list sorted with it is the most recent point.
     */
    private static final Comparator<LiveTrackingData> SORT_BY_DATE = new Comparator<LiveTrackingData>() {

        @Override
        public int compare(final LiveTrackingData liveTrackingData1, final LiveTrackingData liveTrackingData2) {
            return liveTrackingData2.getDateTime().compareTo(liveTrackingData1.getDateTime());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires views and listeners and starts the three data sources; the map is not requested
        // here, only after positions arrive.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tracking);

        showAlertDialogSearchForLocation();

        // Extras supply the device and the start of the window. Without them the current lock is
        // shown, and from is the current UTC minute less 30 days.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            deviceId = bundle.getString("deviceId");
            from = bundle.getString("timestamp");
            Log.d(LOG_TAG, "bundle deviceId: " + deviceId);
            Log.d(LOG_TAG, "bundle from: " + from);
        } else {
            from = ZonedDateTime.now(ZoneOffset.UTC).minusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
            deviceId = StartApplication.getLock().getLockId();
        }

        ivShowMore = findViewById(R.id.activity_live_tracking_show_more_iv);
        llBottomSheet = findViewById(R.id.activity_live_tracking_bottom_sheet);
        tvDeviceState = findViewById(R.id.activity_live_tracking_device_state_tv);
        tvSearchForLocation = findViewById(R.id.activity_live_tracking_search_for_location_tv);
        pbSearchForLocation = findViewById(R.id.activity_live_tracking_search_for_location_progress);
        TextView tvListFilter = (TextView) findViewById(R.id.bottom_sheet_live_tracking_list_filter_tv);
        ImageView ivCloseLocation = (ImageView) findViewById(R.id.activity_live_tracking_close_location_iv);
        ivSignalSound = (ImageView) findViewById(R.id.activity_live_tracking_signal_sound_iv);
        ImageButton ibInfoState = (ImageButton) findViewById(R.id.activity_live_tracking_info_state_ib);
        rvLiveTracking = (RecyclerView) findViewById(R.id.activity_live_tracking_position_list_rv);
        mapView = findViewById(R.id.activity_live_tracking_map_mv);

        // MapView needs the activity lifecycle forwarded to it. onResume, onPause and onDestroy
        // below do the same.
        mapView.onCreate(savedInstanceState);

        rvLiveTracking.setHasFixedSize(true);
        rvLiveTracking.setLayoutManager(new LinearLayoutManager(this));

        useCaseDevices = new UseCaseDevices();
        useCaseDevices.registerListener(this);
        // The status reply sets the online/offline label through onDeviceFetched.
        useCaseDevices.getDevice(deviceId);

        useCasePositions = new UseCasePositions();
        useCasePositions.registerListener(this);
        ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneOffset.UTC);
        String to = zonedDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
        // History fetch; its reply in onPositionsFetched builds the list and then requests the
        // map.
        useCasePositions.getPositions(deviceId, from, to);

        // A failure to initialise maps is only printed, so the screen still opens.
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvListFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing minusDays preselects the previous choice in the dialog.
                LiveTrackingFilterDialogFragment liveTrackingFilterDialogFragment = LiveTrackingFilterDialogFragment.newInstance(minusDays);
                ShowDialogHelper.showDialog(liveTrackingFilterDialogFragment, LiveTrackingActivity.this, "LIVE_TRACKING_FILTER");
                liveTrackingFilterDialogFragment.registerListener(new LiveTrackingFilterDialogFragment.Listener() {
                    @Override
                    public void onFilterChanged(int choice) {
                        // The flag is set before the fetch so that onPositionsFetched keeps both
                        // app and lock points. For choice 2 the window runs from 00:00 UTC two
                        // days back to the current UTC minute.
                        isUserFilterPositons = true;
                        minusDays = choice;
                        useCasePositions.getPositions(deviceId, ZonedDateTime.now(ZoneOffset.UTC)
                                        .minusDays(choice).withHour(0).withMinute(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")),
                                ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")));
                    }
                });
            }
        });

        ivShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the expanded and collapsed states toggle the sheet, so taps while it is
                // dragging or settling do nothing. bottomSheetBehavior is assigned further down;
                // this works because the handler only runs on a later click.
                switch (bottomSheetBehavior.getState()) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        ivShowMore.animate().rotation(360f).start();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        ivShowMore.animate().rotation(180f).start();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        break;
                }
            }
        });

        // The sheet starts expanded. The callback keeps the arrow rotation in step when the user
        // drags the sheet instead of tapping the arrow.
        bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View view, int state) {
                switch (state) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        ivShowMore.animate().rotation(360f).start();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        ivShowMore.animate().rotation(180f).start();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
            }
        });

        ivCloseLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDialogHelper.showDialog(new LiveTrackingCloseLocationDialogFragment(), LiveTrackingActivity.this, "CLOSE_LOCATION");
            }
        });

        // The signal sound button is made visible only for a lock whose firmware version is 33 or
        // higher; otherwise it keeps its layout visibility.
        if (StartApplication.getLock().getFirmwareVersion() >= 33) {
            ivSignalSound.setVisibility(View.VISIBLE);
        }
        ivSignalSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDialogHelper.showDialog(new LiveTrackingSignalSoundDialogFragment(), LiveTrackingActivity.this, "SIGNAL_SOUND_LOCATION");
            }
        });

        ibInfoState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LiveTrackingActivity.this);
                builder.setMessage(getString(R.string.live_tracking_device_state_info));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // The socket connects on a background thread because connectBlocking waits for the
        // handshake.
        new WebSocketTask().execute();
    }

    @Override
    public void onLockSwitched() {
        // Reloads everything for the newly selected lock, but only when that lock reports GPS; for
        // any other lock the screen keeps showing the old device.
        super.onLockSwitched();
        if (StartApplication.getLock().isGPS()) {
            // Returns to the unfiltered 30-day view. The status label is forced to offline until
            // the new device's status reply arrives.
            isUserFilterPositons = false;
            from = ZonedDateTime.now(ZoneOffset.UTC).minusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
            deviceId = StartApplication.getLock().getLockId();
            useCasePositions.getPositions(deviceId, from, ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")));
            useCaseDevices.getDevice(deviceId);
            // The existing socket client is pointed at the new device rather than reopened.
            client.setDeviceId(deviceId);
            tvDeviceState.setText(R.string.gps_offline);
            tvDeviceState.setTextColor(getResources().getColor(R.color.red));
            tvDeviceState.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_signal_offline), null);
            tvSearchForLocation.setVisibility(View.INVISIBLE);
            pbSearchForLocation.setVisibility(View.INVISIBLE);
            if (StartApplication.getLock().getFirmwareVersion() >= 33) {
                ivSignalSound.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Runs after each getMapAsync from onPositionsFetched, so the map is rebuilt on every
        // fetch; clear() drops the old markers, circle and polylines.
        googleMap = map;
        UiSettings mapSettings = googleMap.getUiSettings();
        mapSettings.setMapToolbarEnabled(false);

        googleMap.clear();
        googleMap.setOnMarkerClickListener(this);

        // With no points the map stays empty and the camera does not move. Otherwise the camera
        // centres at zoom 15 on the newest point marked by the setup method.
        if (trackingData.size() > 0) {
            if (isUserFilterPositons) {
                setUpFilteredMap(trackingData, googleMap);
            } else {
                setUpUnfilteredMap(trackingData, googleMap);
            }

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(latestMarker.getPosition()).zoom(15).build()));

            // Null slots, such as segments that were sized but never started, are skipped.
            for (PolylineOptions option : polylineOptions) {
                Log.d(LOG_TAG, "onMapReady: " + option);
                if (option != null) {
                    googleMap.addPolyline(option);
                }
            }
        }
    }

    /**
     * SortedList is displayed on the map with APP and LOCK points when a user filter is applied,
     * the newest entry gets the latestMarker and circle, the lock locations are joined by black polyLines.
     */
    private void setUpFilteredMap(final SortedList<LiveTrackingData> trackingData, final GoogleMap googleMap) {
        // Index 0 is the newest point of either protocol and gets the bike icon and the accuracy
        // circle; every other point becomes a small centred dot. Routes use only lock points, and
        // each end-of-route point closes the current segment: [lock a, app b, lock c, lock d]
        // gives segments [a] and [c, d].
        int startNewEntry = 0;
        for (int i = 0; i < trackingData.size(); i++) {
            if (i == 0) {
                latestMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(trackingData.get(i).getLatitude(), trackingData.get(i).getLongitude()))
                        .icon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.ic_standort_bike_weiss))));
                circle = googleMap.addCircle(new CircleOptions()
                        .center(latestMarker.getPosition())
                        .radius(getRadius(trackingData.get(i)))
                        .strokeWidth(0)
                        .fillColor(Color.parseColor("#a5f5a818")));
            } else {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(trackingData.get(i).getLatitude(), trackingData.get(i).getLongitude()))
                        .anchor(0.5f, 0.5f)
                        .icon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.rounded_stroke_black_filled_white))));
            }
        }

        polylineOptions[polylineCount] = new PolylineOptions()
                .width(12)
                .color(Color.BLACK)
                .geodesic(true);

        for (int i = startNewEntry; i < lockTrackingData.size(); i++) {
            polylineOptions[polylineCount].add(new LatLng(lockTrackingData.get(i).getLatitude(), lockTrackingData.get(i).getLongitude()));

            if (lockTrackingData.get(i).isEndOfRoute()) {
                // The next slot is in range because the fill method added one slot for every point
                // it marked as end of route.
                polylineOptions[++polylineCount] = new PolylineOptions()
                        .width(12)
                        .color(Color.BLACK)
                        .geodesic(true);
            }
        }

    }

    /**
     * SortedList is displayed on the map with LOCK points ONLY when NO user filter is applied,
     * all location points are drawn completely black and only one location arrow.
     */
    private void setUpUnfilteredMap(final SortedList<LiveTrackingData> trackingData, final GoogleMap googleMap) {
        // If the newest point is an app point, the loop breaks right after its marker and circle,
        // so only that point is shown. This matches onPositionsFetched, which trims the list to
        // that single point. Otherwise every later point becomes a dot.
        for (int i = 0; i < trackingData.size(); i++) {
            if (i == 0) {
                if (trackingData.get(i).getProtocol() == LiveTrackingData.Protocol.TOPIN) {
                    latestMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(trackingData.get(i).getLatitude(), trackingData.get(i).getLongitude()))
                            .icon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.ic_standort_bike_weiss))));
                    circle = googleMap.addCircle(new CircleOptions()
                            .center(latestMarker.getPosition())
                            .radius(getRadius(trackingData.get(i)))
                            .strokeWidth(0)
                            .fillColor(Color.parseColor("#a5f5a818")));
                } else if (trackingData.get(i).getProtocol() == LiveTrackingData.Protocol.APP) {
                    latestMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(trackingData.get(i).getLatitude(), trackingData.get(i).getLongitude()))
                            .icon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.ic_standort_bike_weiss))));
                    circle = googleMap.addCircle(new CircleOptions()
                            .center(latestMarker.getPosition())
                            .radius(getRadius(trackingData.get(i)))
                            .strokeWidth(0)
                            .fillColor(Color.parseColor("#a5f5a818")));
                    break;
                }
            } else {
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(trackingData.get(i).getLatitude(), trackingData.get(i).getLongitude()))
                        .anchor(0.5f, 0.5f)
                        .icon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.rounded_stroke_black_filled_white))));
            }
        }

        // Lock points go into one black segment, and any segment opened after an end-of-route
        // point is red. The list is empty when only an app point is shown, which leaves slot 0
        // null.
        if (!lockTrackingData.isEmpty()) {
            polylineOptions[polylineCount] = new PolylineOptions()
                    .width(12)
                    .color(Color.BLACK)
                    .geodesic(true);

            for (int i = 0; i < lockTrackingData.size(); i++) {
                polylineOptions[polylineCount].add(new LatLng(lockTrackingData.get(i).getLatitude(), lockTrackingData.get(i).getLongitude()));

                if (lockTrackingData.get(i).isEndOfRoute()) {
                    polylineOptions[++polylineCount] = new PolylineOptions()
                            .width(12)
                            .color(Color.RED)
                            .geodesic(true);
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Redraws the accuracy circle at the tapped marker and highlights a list row. Returning
        // false keeps the map's default marker behaviour.
        if (circle != null) {
            circle.remove();
        }

        // Markers carry no data, so the point is found by exact equality of latitude and longitude
        // with the marker position; the first match wins.
        for (int i = 0; i < trackingData.size(); i++) {
            if (trackingData.get(i).getLatitude() == marker.getPosition().latitude
                    && trackingData.get(i).getLongitude() == marker.getPosition().longitude) {
                int mRadius = getRadius(trackingData.get(i));
                circle = googleMap.addCircle(new CircleOptions()
                        .center(marker.getPosition())
                        .radius(mRadius)
                        .strokeWidth(0)
                        .fillColor(Color.parseColor("#a5f5a818")));
                for (int j = 0; j < adapter.getSortedList().size(); j++) {
                    if (trackingData.get(i).getDateTime().equals(adapter.getSortedList().get(j).getDateTime())) {
                        adapter.setSelectedItem(i + 1);
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onItemClicked(final LiveTrackingData data) {
        // Highlights the tapped row's point with a new circle and zooms to 20 on it; the match
        // uses LiveTrackingData.equals.
        if (circle != null) {
            circle.remove();
        }

        for (int i = 0; i < trackingData.size(); i++) {
            if (trackingData.get(i).equals(data)) {
                int mRadius = getRadius(trackingData.get(i));

                circle = googleMap.addCircle(new CircleOptions()
                        .center(new LatLng(data.getLatitude(), data.getLongitude()))
                        .radius(mRadius)
                        .strokeWidth(0)
                        .fillColor(Color.parseColor("#a5f5a818")));

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(new LatLng(data.getLatitude(), data.getLongitude())).zoom(20).build()));

                return;
            }
        }
    }

    /**
     * Maps satellite count to a circle radius in metres: 13 or more gives 5, 7 to 12 gives 15, and
     * fewer gives 25. For example, 8 satellites give 15.
     */
    private int getRadius(final LiveTrackingData data) {
        int mRadius;
        if (data.getSatellite() >= 13) {
            mRadius = 5;
        } else if (data.getSatellite() >= 7) {
            mRadius = 15;
        } else {
            mRadius = 25;
        }
        return mRadius;
    }

    @Override
    public void onPositionsFetched(final JSONArray array) {
        // Runs the history reply through parsing, sorting, trimming and an adapter rebuild, then
        // requests the map.
        Log.d(LOG_TAG, "onPositionsFetched: " + array);
        try {
            final List<LiveTrackingData> dataList = new ArrayList<>();

            LiveTrackingData data;
            for (int i = 0; i < array.length(); i++) {
                // Entries whose attributes lack sat are dropped, because the circle radius depends
                // on it.
                if (array.getJSONObject(i).getJSONObject("attributes").has("sat")) {
                    // fixTime is cut to its first 19 characters, date and time to the second. It
                    // is read as UTC and converted to the phone's zone, and the protocol string
                    // becomes the Protocol value.
                    data = new LiveTrackingData(array.getJSONObject(i).getDouble("latitude"),
                            array.getJSONObject(i).getDouble("longitude"),
                            array.getJSONObject(i).getJSONObject("attributes").getInt("sat"),
                            ZonedDateTime.ofInstant(LocalDateTime.parse(array.getJSONObject(i).getString("fixTime").substring(0, 19)),
                                    ZoneOffset.UTC, ZonedDateTime.now().getZone()),
                            array.getJSONObject(i).getString("protocol"));

                    dataList.add(data);
                }
            }

            // The list work runs on the main thread because it replaces the adapter and touches
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!dataList.isEmpty()) {
                        Collections.sort(dataList, SORT_BY_DATE);

                        // When no filter is set and the newest point came from the app, only that
                        // single point is kept.
                        if (dataList.get(0).getProtocol() == LiveTrackingData.Protocol.APP && !isUserFilterPositons) {
                            LiveTrackingData appTrackingData = dataList.get(0);
                            dataList.clear();
                            dataList.add(appTrackingData);

                            LiveTrackingActivity.this.appTrackingData = new ArrayList<>();
                            LiveTrackingActivity.this.appTrackingData.addAll(dataList);
                        }

                        if (!isUserFilterPositons) {
                            fillLockTrackingListWhenUserNotFilter(dataList);
                        } else {
                            fillAppAndLockTrackingListWhenUserFilter(dataList);
                        }
                    }

                    // With two or more entries the sheet gets a fixed height of 450 pixels so the
                    // list scrolls; otherwise it wraps its content.
                    if (dataList.size() >= 2) {
                        setBottomSheetHeight(450);
                    } else {
                        setBottomSheetHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    // A new adapter is built for each fetch. trackingData must point at its
                    // SortedList before getMapAsync, because onMapReady reads it.
                    adapter = new LiveTrackingAdapter(LiveTrackingActivity.this, dataList, SORT_BY_DATE);
                    adapter.registerListener(LiveTrackingActivity.this);
                    rvLiveTracking.setAdapter(adapter);

                    trackingData = adapter.getSortedList();
                    mapView.getMapAsync(LiveTrackingActivity.this);
                }
            });

        } catch (JSONException e) {
            // A malformed reply is only printed; the list and the map keep their previous state.
            e.printStackTrace();
        }
    }

    private void setBottomSheetHeight(int height) {
        // Height is in pixels or a LayoutParams constant; width always fills the parent.
        ViewGroup.LayoutParams layoutParams = llBottomSheet.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        llBottomSheet.setLayoutParams(layoutParams);
    }

    /**
     * Filling lockTrackingList with the lock locations up to the first app location and replacing
     * the given list with them. User didn't use any filter.
     */
    private void fillLockTrackingListWhenUserNotFilter(final List<LiveTrackingData> dataList) {
        // Keeps the unbroken run of newest lock points and drops everything from the first app
        // point on, in place: [lock a, lock b, app c, lock d] becomes [a, b]. At the last element
        // get(i + 1) throws, and the catch does the same replacement. The replaced list is at most
        // i + 1 long, so the loop ends after replacing.
        polylineCount = 0;
        lockTrackingData = new ArrayList<>();
        polylineArraySize = 1;

        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getProtocol() == LiveTrackingData.Protocol.TOPIN) {
                lockTrackingData.add(dataList.get(i));
                try {
                    if (dataList.get(i + 1).getProtocol() == LiveTrackingData.Protocol.APP) {
                        dataList.clear();
                        dataList.addAll(lockTrackingData);
                        break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.d(LOG_TAG, "fillLockTrackingListWhenUserNotFilter: end of the list, stopped by index out of bounds exception");
                    dataList.clear();
                    dataList.addAll(lockTrackingData);
                }
            }
        }
        // One slot is enough because no point is marked as end of route here.
        polylineOptions = new PolylineOptions[polylineArraySize];
    }

    /**
     * Filling appTrackingList with app locations and lockTrackingData with lock locations,
     * marking the lock location before each switch to app locations as end of a polyLine.
     * User applied 1 or more filters and received app and lock locations.
     */
    private void fillAppAndLockTrackingListWhenUserFilter(final List<LiveTrackingData> dataList) {
        // Splits points by protocol and marks each lock point followed directly by an app point as
        // end of route, adding a slot per mark. For example, [lock a, app b, lock c, lock d] gives
        // lock [a, c, d], app [b], marks a, and sizes 2 slots. The list itself stays whole, and
        // the throw from get(i + 1) at the last element is absorbed by the catch.
        polylineCount = 0;
        lockTrackingData = new ArrayList<>();
        appTrackingData = new ArrayList<>();
        polylineArraySize = 1;

        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getProtocol() == LiveTrackingData.Protocol.TOPIN) {
                lockTrackingData.add(dataList.get(i));
                try {
                    if (dataList.get(i + 1).getProtocol() == LiveTrackingData.Protocol.APP) {
                        // This sets the flag on the shared data object, so setUpFilteredMap sees
                        // it later.
                        lockTrackingData.get(lockTrackingData.size() - 1).setEndOfRoute(true);
                        polylineArraySize++;
                    }

                } catch (IndexOutOfBoundsException e) {
                    Log.d(LOG_TAG, "fillAppAndLockTrackingListWhenUserFilter: end of the list, stopped by index out of bounds esception");
                    polylineOptions = new PolylineOptions[polylineArraySize];
                }

            } else if (dataList.get(i).getProtocol() == LiveTrackingData.Protocol.APP) {
                appTrackingData.add(dataList.get(i));
            }
        }
        polylineOptions = new PolylineOptions[polylineArraySize];
    }

    @Override
    public void onLocationChanged(final LiveTrackingData liveTrackingData) {
        // Handles a pushed point only once the map exists and only for lock points; app points,
        // and points that arrive before the map is ready, are ignored.
        if (googleMap != null && liveTrackingData.getProtocol() == LiveTrackingData.Protocol.TOPIN) {
            Log.d(LOG_TAG, "onLocationChanged: google map is init and tracking data is topin");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On the first live point latestMarker is still the history marker from
                    // onMapReady; after that it becomes the previous live marker.
                    if (newestMarker != null) {
                        latestMarker = newestMarker;
                    }

                    // The SortedList places the new point by SORT_BY_DATE, newest first.
                    adapter.add(liveTrackingData);

                    // The prior point becomes a small centred dot, so only the newest point keeps
                    // the bike icon.
                    if (latestMarker != null) {
                        latestMarker.setTag("LATEST");
                        latestMarker.setIcon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.rounded_stroke_black_filled_white)));
                        latestMarker.setAnchor(0.5f, 0.5f);
                    }

                    newestMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(liveTrackingData.getLatitude(), liveTrackingData.getLongitude()))
                            .icon(getMarkerIconFromDrawable(getResources().getDrawable(R.drawable.ic_standort_bike_weiss))));

                    // polylineOptions is null when no non-empty fetch has filled it yet, and its
                    // slot is empty when the fetch held no lock fix. In both cases a black
                    // polyline is started for the live points.
                    if (polylineOptions == null) {
                        polylineOptions = new PolylineOptions[polylineArraySize];
                    }
                    if (polylineOptions[polylineCount] == null) {
                        polylineOptions[polylineCount] = new PolylineOptions()
                                .width(12)
                                .color(Color.BLACK)
                                .geodesic(true);
                    }

                    polylineOptions[polylineCount].add(new LatLng(liveTrackingData.getLatitude(), liveTrackingData.getLongitude()));

                    // Slots a new fetch has not filled yet stay null and are skipped, as in onMapReady.
                    for (PolylineOptions option : polylineOptions) {
                        if (option != null) {
                            googleMap.addPolyline(option);
                        }
                    }

                    // The camera follows each live point at zoom 20.
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder().target(newestMarker.getPosition()).zoom(20).build()));
                }
            });
        }
    }

    @Override
    public void onDeviceStateChanged(final boolean isOnline) {
        // Switches the status label, its colour and its icon, and shows the search text and
        // spinner only while online. It goes through runOnUiThread so the socket client and
        // onDeviceFetched can both call it.
        Log.d(LOG_TAG, "onDeviceStateChanged: " + isOnline);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    tvDeviceState.setText(R.string.gps_online);
                    tvDeviceState.setTextColor(getResources().getColor(R.color.green));
                    tvDeviceState.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_signal_online), null);
                    tvSearchForLocation.setVisibility(View.VISIBLE);
                    pbSearchForLocation.setVisibility(View.VISIBLE);
                } else {
                    tvDeviceState.setText(R.string.gps_offline);
                    tvDeviceState.setTextColor(getResources().getColor(R.color.red));
                    tvDeviceState.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_signal_offline), null);
                    tvSearchForLocation.setVisibility(View.INVISIBLE);
                    pbSearchForLocation.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onDeviceFetched(final JSONArray array) {
        // Only the first device in the reply is read: status "online" means online, and any other
        // value means offline. An empty array throws JSONException, which is only printed.
        try {
            if (array.getJSONObject(0).getString("status").equals("online")) {
                onDeviceStateChanged(true);
            } else {
                onDeviceStateChanged(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final VolleyError error, final int retryCount) {
        Log.e(LOG_TAG, "onError: ", error);
        // The order matters. ClientError is tested before ServerError, and NoConnectionError
        // before NetworkError, because in Volley the first type of each pair subclasses the
        // second.
        if (error instanceof ClientError) {
            ToastHelper.makeToast(this, UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            ToastHelper.makeToast(this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT,
                    R.layout.custom_toast_error, R.id.custom_toast_container);
        } else if (error instanceof ServerError) {
            ToastHelper.makeToast(this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT,
                    R.layout.custom_toast_error, R.id.custom_toast_container);
        } else if (error instanceof NetworkError) {
            ToastHelper.makeToast(this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        } else if (error instanceof ParseError) {
            ToastHelper.makeToast(this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        } else if (error instanceof AuthFailureError && retryCount <= 2) {
            // An auth failure with retryCount of 2 or less renews the session from the stored
            // token. The socket is then reopened if it is closed, and both requests run again.
            // Auth failures with a higher retryCount fall through to the generic toast.
            Session session = new Session();
            session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
            session.registerListener(new Session.Listener() {
                @Override
                public void newSessionFetched() {
                    if (!isConnected) {
                        new WebSocketTask().execute();
                    }
                    useCasePositions.getPositions(deviceId, from, ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'")));
                    useCaseDevices.getDevice(deviceId);
                }
            });
        } else {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                    R.id.custom_toast_container);
        }
    }

    @Override
    public void onKeySync() {
        // Unused
    }

    @Override
    public void onPositionUploaded() {
        // Unused
    }

    @Override
    public void onOpen() {
        // The socket callbacks keep isConnected current for the session-renewal path in onError.
        isConnected = true;
    }

    @Override
    public void onClosed() {
        isConnected = false;
    }

    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity and finishes this screen instead of popping the back
        // stack.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // The socket client is closed only if the background task has created one.
        if (client != null) {
            client.close();
        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        // Draws the drawable at its intrinsic size into an ARGB bitmap for use as a marker icon.
        // The drawable needs a positive intrinsic width and height, because Bitmap.createBitmap
        // rejects sizes of zero or less.
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void showAlertDialogSearchForLocation() {
        // Informational dialog shown on every onCreate; OK only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.search_for_location)
                .setMessage(R.string.alert_dialog_search_for_location)
                .setPositiveButton(R.string.sb_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Runs startSocketConnection on a background thread and returns the resulting connection
     * state.
     */
    private class WebSocketTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... voids) {
            startSocketConnection();
            return isConnected;
        }

        private boolean startSocketConnection() {
            Map<String, String> params = new HashMap<>();
            // The session cookie stored in preferences is sent as a header during the socket
            // handshake.
            params.put("Cookie", SharedPreferencesManager.getInstance().load("COOKIE", null));

            // The client goes into the shared field and is set to deviceId; it reports back
            // through this activity's listener methods.
            client = new LiveTrackingClient(URI.create("wss://tracking.example/api/socket"), params, deviceId);
            client.registerListener(LiveTrackingActivity.this);

            try {
                // connectBlocking waits for the handshake and returns whether the socket opened;
                // an interrupt leaves isConnected unchanged.
                isConnected = client.connectBlocking();
                Log.d(LOG_TAG, "live tracking client is connected ? " + isConnected);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return isConnected;
        }
    }

    @Override
    public void onDevicesFetched(final JSONArray array) {
        // Unused
    }

    @Override
    public void onDeviceLinked(final JSONObject response) {
        // Unused
    }
}
