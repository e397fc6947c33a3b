/*
 * Runs the setup page that searches for and connects to the lock over Bluetooth LE. onCreateView
 * initializes the shared LE manager, registers this fragment with the device singleton so state
 * text, success and error callbacks arrive here, switches Bluetooth on, and builds the view. A
 * scan starts when the page becomes visible while resumed, or when the user taps search again, but
 * only after the SweetBlue enabler reports success; otherwise the location-permission error is
 * shown. Each error goes both to this page's view and, through the SetUpListener captured in
 * onAttach, to the hosting activity.
 */
package de.talrolor.haveltec.ilockit.screens.setup.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.idevicesinc.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrors;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpLayoutViews;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

public class SetUpConnectFragment extends Fragment implements SetUpConnectListener, OnDatabaseTask, SetUpConnectViewMvc.Listener {

    private static final String LOG_TAG = SetUpConnectFragment.class.getName();

    private String code;
    private LEManager leManager;
    private SetUpConnectViewMvc setUpConnectViewMvc;
    private SharedPreferencesManager sharedPreferencesManager;
    private SetUpListener setUpListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.sharedPreferencesManager = SharedPreferencesManager.getInstance();
        this.leManager = LEManagerImpl.getInstance();
        // The manager is initialized with a context before it is asked to enable Bluetooth or
        // scan.
        this.leManager.init(getContext());
        // From here on, device callbacks such as onStateUpdateReceived and onConnectSuccess come
        // to this instance; onDestroy removes the registration again.
        LEDeviceImpl.getInstance().registerSetUpConnectListener(this);
        this.leManager.toggleBLE(true);
        this.setUpConnectViewMvc = new SetUpConnectViewMvcImpl(LayoutInflater.from(getContext()), container);
        this.setUpConnectViewMvc.registerListener(this);
        return this.setUpConnectViewMvc.getRootView();
    }

    private void setLocationPermissionErrorLayout() {
        setUpConnectViewMvc.showLocationPermissionErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.LOCATION_PERMISSION);
    }

    private void setSearchLayout() {
        setUpConnectViewMvc.showSearchLayout();
        setUpListener.showLayout(SetUpLayoutViews.SEARCH_VIEW);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // If the cast fails, the error is only logged and setUpListener stays null, while the
            // error, skip and search-layout methods all call through it.
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "The activity does not implement the listener", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering while stopped means button taps are not handled until onResume registers
        // the listener again.
        setUpConnectViewMvc.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpConnectViewMvc.registerListener(this);
    }

    public void setSearchErrorLayout() {
        setUpConnectViewMvc.showSearchErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.SEARCH);
    }

    public void setBondingErrorLayout() {
        setUpConnectViewMvc.showBondingErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.BONDING);
    }

    public void setSqlAddErrorLayout() {
        setUpConnectViewMvc.showSqlAddErrorLayout();
        setUpListener.showErrorLayout(SetUpErrors.SQL_ADD);
    }

    /**
     * Scanning is stopped only on destroy, not on stop. The device drops this fragment as its
     * setup-connect listener then, unless a newer connect page has registered since.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the scan here ends any search started from setUserVisibleHint or
        // onSearchAgainClicked.
        leManager.stopAllScanning();
        if (LEDeviceImpl.getInstance().getSetUpConnectListener() == this) {
            LEDeviceImpl.getInstance().registerSetUpConnectListener(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before the fragment is resumed; the isResumed check keeps the scan
        // from starting until the page is actually running.
        if (isVisibleToUser && isResumed()) {
            // The enabler asks for whatever Bluetooth and location access is needed; only a
            // successful result leads to scanAndConnect.
            BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), getActivity(), enablerResult -> {
                        if (enablerResult.getSuccessful()) {
                            leManager.scanAndConnect();
                        } else {
                            setLocationPermissionErrorLayout();
                        }
                    }
            );
        }
    }

    @Override
    public void onColorCodeSelected(String code) {
        Log.i(LOG_TAG, "colorCode: " + code);
        this.code = code;
    }

    @Override
    public void onStateUpdateReceived(String dataFromI_LockIt) {
        setUpConnectViewMvc.setStateText(dataFromI_LockIt);
    }

    @Override
    public void onConnectSuccess(boolean oldAppVersion) {
        // Both StartApplication flags are set to true before the success layout is shown, marking
        // the data model as loaded.
        StartApplication.setIsLoadDataModelTried(true);
        StartApplication.setIsLoadDataModelWasSuccess(true);
        setUpConnectViewMvc.showSuccessLayout(oldAppVersion);
    }

    @Override
    public void onTaskCompleted(boolean successSync) {
        // The LE manager is shut down before HomeActivity opens, and finish removes the setup
        // screen from the back stack.
        leManager.shutdown();
        startActivity(new Intent(getActivity(), HomeActivity.class));
        getActivity().finish();
    }

    public void setOldAppVersion() {
        setUpConnectViewMvc.showOldAppVersionLayout();
        setUpListener.showErrorLayout(SetUpErrors.OLD_VERSION);
    }

    @Override
    public void onForwardClicked() {
        setUpListener.skip(3);
    }

    @Override
    public void onSuccessClicked() {
        // Assumes the host is a SetUpActivity; it is marked as set up before Home starts and the
        // setup activity finishes.
        Intent startHomeActivity = new Intent(getActivity(), HomeActivity.class);
        ((SetUpActivity) getActivity()).setSuccesfullySetUp(true);
        getActivity().startActivity(startHomeActivity);
        getActivity().finish();
    }

    @Override
    public void onSearchAgainClicked() {
        // Unlike the visibility path, a successful enable first resets the view to the search
        // layout and notifies the activity, then scans.
        BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), getActivity(), enablerResult -> {
                    if (enablerResult.getSuccessful()) {
                        setSearchLayout();
                        leManager.scanAndConnect();
                    } else {
                        setLocationPermissionErrorLayout();
                    }
                }
        );
    }

    @Override
    public void onRestartSetUpClicked() {
        Intent restartSetUp = new Intent(getActivity(), SetUpActivity.class);
        // Both extras are read with getBoolean, which gives false when a key is absent. For
        // example, FIRST_I_LOCK_IT true with PERMISSIONS_GRANTED false copies true and false; if
        // FIRST_I_LOCK_IT is false or missing, the restart gets no extras. The current activity is
        // not finished here.
        if (getActivity().getIntent().getExtras() != null
                && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")
                && !getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
            restartSetUp.putExtra("FIRST_I_LOCK_IT", true);
            restartSetUp.putExtra("PERMISSIONS_GRANTED", false);
            getActivity().startActivity(restartSetUp);
        } else if (getActivity().getIntent().getExtras() != null
                && getActivity().getIntent().getExtras().getBoolean("FIRST_I_LOCK_IT")
                && getActivity().getIntent().getExtras().getBoolean("PERMISSIONS_GRANTED")) {
            restartSetUp.putExtra("FIRST_I_LOCK_IT", true);
            restartSetUp.putExtra("PERMISSIONS_GRANTED", true);
            getActivity().startActivity(restartSetUp);
        } else {
            getActivity().startActivity(restartSetUp);
        }
    }

    @Override
    public void onGoToPlayStoreClicked() {
        Utils.goToAppStore(getContext());
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCanceled() {
    }
}
