/*
 * A dialog that lets the user make the lock play its signal sound once an authenticated Bluetooth
 * connection exists. In onStart it registers for connection changes and NoBondManager status
 * updates. If it is already connected and authenticated, it shows connected and enables Start;
 * otherwise it enables Bluetooth, scans for the stored device and reconnects. The button becomes
 * enabled only when a bonding or authentication success arrives, and a disconnect disables it and
 * starts a new scan. Start writes a command built from the lock's auth id to the user input/output
 * characteristic, and onStop removes both listeners and stops scanning.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.ScanFilter;
import com.idevicesinc.sweetblue.ScanOptions;
import com.idevicesinc.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Utils;

public class LiveTrackingSignalSoundDialogFragment extends DialogFragment implements LEDeviceState.ConnectionStateListener,
        NoBondManager.Listener {

    private LEManager leManager;
    private LEDevice leDevice;
    private NoBondManager noBondManager;
    private Context context;
    private Button btnStart;
    /**
     * Shows connected in green or not connected in red; it is updated from onStart, onNotifyStatus
     * and onDisconnected.
     */
    private TextView tvDevieConnectionState;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_live_tracking_signal_sound, container, false);
        setCancelable(false);

        tvDevieConnectionState = view.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_device_connection_state_tv);
        btnStart = view.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_start_btn);
        Button btnClose = view.findViewById(R.id.dialog_fragment_live_tracking_signal_sound_close_btn);

        noBondManager = NoBondManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        leManager = LEManagerImpl.getInstance();

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignalSound();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The auth id is stored as Base64, and its decoded bytes followed by one command byte form the
     * header. NoBondManager.response combines that header with the start-signal-sound response
     * before it is written.
     */
    private void startSignalSound() {
        byte[] authId = Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT);
        byte[] header = Utils.concat(authId, new byte[]{18});
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(header, Commands.RESPONSE_START_SIGNAL_SOUND));
    }

    private void scanAndConnect() {
        // Scanning starts only when the enabler reports success.
        BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), getActivity(), result ->
        {
            if (result.getSuccessful()) {
                // The filter lets through only the device whose MAC address equals the stored
                // device's, and discovering it triggers a reconnect.
                leManager.scan(new ScanOptions()
                        .withScanFilter(e -> ScanFilter.Please.acknowledgeIf(e.macAddress().equals(StartApplication.getDevice().getMacAddress())))
                        .withDiscoveryListener(e -> {
                            if (e.device().equals(StartApplication.getDevice())) {
                                leDevice.reconnect();
                            }
                        })
                );
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on each start, as onStop unregisters them and stops scans. Without an
        // authenticated connection, the button keeps its state until onNotifyStatus reports
        // success.
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        noBondManager.registerListener(this);
        // Both checks are needed: a connection without authentication leaves the button unchanged
        // until onNotifyStatus reports success.
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED) && noBondManager.isAuthenticated()) {
            tvDevieConnectionState.setTextColor(getResources().getColor(R.color.green));
            tvDevieConnectionState.setText(R.string.home_activity_connected);
            btnStart.setEnabled(true);
        } else {
            scanAndConnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (leDevice != null && leDevice.getLEDeviceState() != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }

        if (leManager != null) {
            leManager.stopAllScanning();
        }
    }

    @Override
    public void onConnected() {
        // Only the scan is stopped here; the button stays disabled until authentication is
        // reported through onNotifyStatus.
        leManager.stopAllScanning();
    }

    @Override
    public void onDisconnected(String message) {
        // Uses the context stored in onAttach for the colour.
        tvDevieConnectionState.setTextColor(context.getResources().getColor(R.color.red));
        tvDevieConnectionState.setText(R.string.home_activity_not_connected);
        btnStart.setEnabled(false);
        scanAndConnect();
    }

    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {
        // Bonding completed and authentication successful both enable the button; every other
        // status leaves the display and the button as they are.
        switch (noBondStatus) {
            case BONDING_COMPLETED:
            case AUTHENTICATION_SUCCESSFUL:
                tvDevieConnectionState.setTextColor(context.getResources().getColor(R.color.green));
                tvDevieConnectionState.setText(R.string.home_activity_connected);
                btnStart.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers noBondCommandNumbers, byte[] value) {

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers noBondCommandNumbers, byte[] value) {

    }
}
