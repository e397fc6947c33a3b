/*
 * Shows one position as an orange marker on a Google map inside a dialog that does not dim the
 * screen behind it. newInstance stores longitude and latitude in the arguments bundle. Once the
 * MapView reports that it is ready, onMapReady centres the camera on those values, or on the
 * position stored in preferences when there are no arguments. The fragment passes its lifecycle
 * callbacks on to the MapView. When the host is HomeActivity, both the close button and onDestroy
 * re-enable that activity's item field.
 */
package de.talrolor.haveltec.ilockit.screens.map;

import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback{
    
    private static final String LOG_TAG = MapDialogFragment.class.getName();
    private MapView mapView;
    private GoogleMap googleMap;

    /* Storage */
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * The arguments are given longitude first, while LatLng takes latitude first. onMapReady reads
     * each value back by key, which handles the swap.
     */
    public static MapDialogFragment newInstance(double longitude, double latitude) {
        MapDialogFragment f = new MapDialogFragment();

        // Supply geo-position as an argument.
        Bundle args = new Bundle();
        args.putDouble("MAP_DIALOG_LONGITUDE", longitude);
        args.putDouble("MAP_DIALOG_LATITUDE", latitude);
        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_fragment_map, container,false);

        // The dim flag is cleared here and again in onResume so the activity behind the dialog
        // stays undimmed.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        ImageView close = view.findViewById(R.id.dialog_fragment_map_close_iv);

        mapView = view.findViewById(R.id.dialog_fragment_map_mv);
        // MapView needs its own onCreate with the saved state before getMapAsync. onMapReady is
        // then called back asynchronously with the map.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        try {
            // Failures from initialize are only printed, so the dialog still opens.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        close.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Only HomeActivity has the item to re-enable. A null item or a runtime exception
                // from setEnabled is only printed, and the dialog is dismissed in both branches
                // anyway.
                if(getActivity() instanceof HomeActivity){
                    try {
                        ((HomeActivity)getActivity()).item.setEnabled(true);

                    } catch (NullPointerException e){
                        e.printStackTrace();
                    } catch (AndroidRuntimeException e){
                        e.printStackTrace();
                    }
                    getDialog().dismiss();
                } else {
                    getDialog().dismiss();
                }

            }
        });

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(LOG_TAG, "onMapReady: ");
        this.googleMap = googleMap;
        // Clearing first removes any marker left from an earlier ready callback on this map.
        googleMap.clear();

        //Check ob coordinaten übergeben werden
        if(getArguments() !=  null){
            // The coordinates are read back by key and passed latitude first, as LatLng requires.
            googleMap.addMarker(new MarkerOptions().position(new LatLng(getArguments().getDouble("MAP_DIALOG_LATITUDE"), getArguments().getDouble("MAP_DIALOG_LONGITUDE"))).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));

            // Zoom 15 is applied only through this animated camera move, which targets the same
            // position as the marker.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(getArguments().getDouble("MAP_DIALOG_LATITUDE"), getArguments().getDouble("MAP_DIALOG_LONGITUDE")))
                    .zoom(15)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            // Without arguments, the position loaded from SharedPreferencesManager is used for
            // both the marker and the camera.
            googleMap.addMarker(new MarkerOptions().position(sharedPreferencesManager.loadGPS()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(sharedPreferencesManager.loadGPS())
                    .zoom(15)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Each MapView lifecycle call mirrors the fragment's, as the Maps SDK requires for a
        // MapView hosted outside a MapFragment.
        mapView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Re-enabling the item here also covers dismissals that do not go through the close
        // button, such as a back press or a tap outside the dialog.
        if(getActivity() instanceof HomeActivity){
            try {
                ((HomeActivity) getActivity()).item.setEnabled(true);
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
