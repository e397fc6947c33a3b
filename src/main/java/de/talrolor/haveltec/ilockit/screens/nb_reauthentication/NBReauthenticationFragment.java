/*
 * Drives the search-and-connect page of the reauthentication flow. A ten-second BLE scan accepts
 * only the stored device's MAC address, and a discovery connects to that device. A successful
 * connection marks NoBondManagerImpl as reauthenticated and subscribes its service channels.
 * Results come back by two paths that share the iliFound flag and the layout widgets: the manager
 * state listener shows the search error when a scan ends without a find, and onNotifyStatus reacts
 * to BONDING_COMPLETED. For GPS locks the long-term key is uploaded before the success button
 * appears; for other locks the button appears at once.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.DeviceConnectListener;
import com.idevicesinc.sweetblue.DiscoveryListener;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.ScanFilter;
import com.idevicesinc.sweetblue.ScanOptions;
import com.idevicesinc.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class NBReauthenticationFragment extends Fragment implements NoBondManager.Listener {

    private final static String LOG_TAG = NBReauthenticationFragment.class.getName();

    private GifImageView gif;
    private TextView tvState;
    private TextView tvBePatient;
    private Button btnSearchAgain;
    private Button btnSuccess;

    private SharedPreferencesManager sharedPreferencesManager;

    private LEManager leManager;
    private NoBondManager noBondManager;

    /**
     * Cleared when a search starts and set when a matching discovery event arrives. The scan-state
     * listener reads it, so the end of a scan shows the search error only if that search found
     * nothing.
     */
    private boolean iliFound;

    /**
     * Taken from the host activity in onAttach. Every error report and page change in this
     * fragment goes through it, so it must be set before any scan, connect or status callback
     * runs.
     */
    private NBReauthenticationListener nbReauthenticationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nb_reauthentication, container,
                false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        tvState = v.findViewById(R.id.fragment_nb_reauthentication_tv);
        btnSuccess = v.findViewById(R.id.fragment_nb_reauthentication_success_btn);
        btnSearchAgain = v.findViewById(R.id.fragment_nb_reauthentication_restart_scan_btn);
        gif = v.findViewById(R.id.fragment_nb_reauthentication_gif);
        tvBePatient = v.findViewById(R.id.fragment_nb_reauthentication_be_patient_tv);

        leManager = LEManagerImpl.getInstance();
        noBondManager = NoBondManagerImpl.getInstance();
        // Stays registered until bonding completes (and, for GPS locks, until the key upload
        // succeeds) or the view is destroyed. After that this fragment no longer receives status
        // updates.
        noBondManager.registerListener(this);

        // Installed on the shared SweetBlue manager rather than on one scan, so it reacts to each
        // exit from SCANNING while set, including scans started by the search-again button.
        // iliFound tells a scan that found the lock from one that timed out.
        leManager.getSweetBlueManager().setListener_State(new ManagerStateListener() {
            @Override
            public void onEvent(StateEvent e) {
                // Scan ended without finding the lock
                if (e.didExit(BleManagerState.SCANNING) && !iliFound) {
                    btnSearchAgain.setVisibility(View.VISIBLE);
                    showSearchErrorLayout();
                    nbReauthenticationListener.errors(NBReauthenticationErrors.SEARCH);
                }
            }
        });

        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 4 of NBReauthenticationViewPagerAdapter is
                // NBReauthenticationSuccessFragment. This button is only made visible after
                // bonding, and for GPS locks the key upload, has completed.
                nbReauthenticationListener.goToPage(4);
            }
        });

        btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom buttons are hidden and the search layout restored before scanning
                // again, so the cross image and the retry button disappear while the new scan
                // runs.
                nbReauthenticationListener.hideBottomButtons();
                showSearchLayout();
                search();
            }
        });

        return v;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        // A search starts only when the page becomes visible while the fragment is already
        // resumed. A hint that arrives before resume starts nothing, so a page that is only
        // created off-screen does not scan.
        if (isVisibleToUser) {
            if (isResumed()) {
                search();
            }
        }
    }


    /**
     * These layout helpers read strings through getContext(), so they assume the fragment is still
     * attached when a callback calls them.
     */
    private void showSearchErrorLayout() {
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_not_found_error));
    }

    private void showSearchLayout() {
        btnSearchAgain.setVisibility(View.GONE);
        tvBePatient.setVisibility(View.VISIBLE);
        gif.setImageResource(R.drawable.lupe_suche);
        tvState.setText(getContext().getString(R.string.intro_connect_search_for_i_lock_it));
    }

    private void showConnectSuccessLayout() {
        tvState.setText(getContext().getString(R.string.intro_connect_to_i_lock_it));
        gif.setImageResource(R.drawable.haken);
        tvBePatient.setVisibility(View.GONE);
    }


    private void search(){
        iliFound = false;
        leManager.scan(new ScanOptions()
                .withScanFilter(new ScanFilter() {
                    @Override
                    public Please onEvent(ScanEvent e) {
                        // Only the device whose MAC equals the stored device's address is
                        // acknowledged and every other advertiser is ignored, so the discovery
                        // events below concern that address.
                        if (e.macAddress().equals(StartApplication.getDevice().getMacAddress())) {
                            return Please.acknowledge();
                        }

                        return Please.ignore();
                    }
                })
                .withDiscoveryListener(new DiscoveryListener() {
                    @Override
                    public void onEvent(DiscoveryEvent e) {
                        // A first discovery connects straight away, while a rediscovery connects
                        // only if the event's device equals the stored device object. iliFound is
                        // set before connecting, so when the scan ends no search error is shown
                        // and a later connect failure is reported as GENERAL instead.
                        if(e.was(DiscoveryListener.LifeCycle.DISCOVERED) || (e.was(DiscoveryListener.LifeCycle.REDISCOVERED) && e.device().equals(StartApplication.getDevice()))){
                                iliFound = true;
                                StartApplication.getDevice().connect(new DeviceConnectListener() {
                                    @Override
                                    public void onEvent(ConnectEvent e) {
                                        if (e.wasSuccess()) {
                                            Log.d(LOG_TAG, "onEvent: connect success");
                                            showConnectSuccessLayout();
                                            // The flag is set on the NoBondManagerImpl singleton
                                            // before the channels are subscribed. Status reports
                                            // from noBondManager, including BONDING_COMPLETED,
                                            // reach onNotifyStatus through the listener registered
                                            // in onCreateView.
                                            NoBondManagerImpl.getInstance().isReauthenticated = true;
                                            noBondManager.subscribeServiceChannels();

                                        } else if (!e.isRetrying()) {
                                            e.device().disconnect();
                                            nbReauthenticationListener.errors(NBReauthenticationErrors.GENERAL);
                                        }
                                    }
                                });
                        }
                    }
                })
                .scanFor(Interval.TEN_SECS));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            nbReauthenticationListener = (NBReauthenticationListener) context;
        } catch (ClassCastException e) {
            // A host that does not implement the interface is only logged, and the listener field
            // stays null.
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);
        }
    }


    /**
     * The listener registered in onCreateView is dropped with the view, so a finished flow (cancel
     * or self-restart after an error) gets no more status updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        noBondManager.unregisterListener(this);
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        // Only BONDING_COMPLETED is handled, and every other status is ignored here.
        if(status == NoBondStatus.BONDING_COMPLETED){
            if(StartApplication.getLock().isGPS()){
                try {
                    // Exceptions thrown while building and sending the request, such as a Base64
                    // decode failure on the auth id, are reported as GENERAL. Failures of the
                    // request itself arrive later through onError.
                    uploadLtkForGps();
                } catch (Exception e) {
                    nbReauthenticationListener.errors(NBReauthenticationErrors.GENERAL);
                }
            } else{
                btnSuccess.setVisibility(View.VISIBLE);
                noBondManager.unregisterListener(this);
            }
        }
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    private void uploadLtkForGps() throws Exception{
        Log.d(LOG_TAG, "uploadLtkForGps: ");
        UseCaseDevices useCaseDevices = new UseCaseDevices();
        // The long-term key is sent as Base64 without line breaks (bytes 01 02 03 give "AQID").
        // The auth id, stored as Base64, is decoded and sent as hex. The retry below rebuilds the
        // auth id the same way and reuses base64Key.
        final String base64Key = android.util.Base64.encodeToString(StartApplication.getLock().getLongTermKey(), Base64.NO_WRAP);
        Log.d(LOG_TAG, "uploadLtkForGps: key encoded");
        useCaseDevices.putKey(StartApplication.getLock().getLockId(), Utils.byteArrayToHex(android.util.Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)), StartApplication.getLock().getMacAddress(), base64Key);

        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onKeySync() {
                // For GPS locks only a successful key sync shows the success button and drops the
                // NoBondManager listener.
                btnSuccess.setVisibility(View.VISIBLE);
                noBondManager.unregisterListener(NBReauthenticationFragment.this);
            }

            @Override
            public void onDevicesFetched(JSONArray jsonArray) {

            }

            @Override
            public void onError(VolleyError volleyError, int counter) {
                // An auth failure with counter at most 2 fetches a new session using the stored
                // TOKEN and then resends the same key. An auth failure with counter 3 or any other
                // error ends in GENERAL. The error is logged in both cases.
                if (volleyError instanceof AuthFailureError && counter <=2){
                    Session session = new Session();
                    session.getSession(sharedPreferencesManager.load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseDevices.putKey(StartApplication.getLock().getLockId(), Utils.byteArrayToHex(android.util.Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)), StartApplication.getLock().getMacAddress(), base64Key);
                        }
                    });
                }else {
                    nbReauthenticationListener.errors(NBReauthenticationErrors.GENERAL);
                }
                Log.e(LOG_TAG, "onError: ", volleyError);
            }

            @Override
            public void onDeviceLinked(JSONObject jsonObject) {

            }

            @Override
            public void onDeviceFetched(JSONArray jsonArray) {

            }
        });
    }



}
