/*
 * Shows how close the lock is by turning its Bluetooth signal strength into one of three levels,
 * or "no signal". On start the dialog listens for connection changes. If the device is connected
 * and authenticated it polls RSSI once a second through a Handler; otherwise it asks for Bluetooth
 * to be enabled, scans for the stored device and reconnects, and onConnected then starts the poll.
 * Readings are gathered in batches of five, and each full batch is averaged into a level. The
 * poll, the connection callbacks, the close button and onStop share handler, rssiPoll, counter and
 * rssi, and clearing the handler together with rssiPoll is what ends a poll.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

public class LiveTrackingCloseLocationDialogFragment extends DialogFragment implements LEDeviceState.ConnectionStateListener {

    private LEManager leManager;
    private NoBondManager noBondManager;
    private LEDevice leDevice;
    /**
     * Set in onAttach and used for resources inside the read and disconnect callbacks.
     */
    private Context context;
    private ImageView ivState;
    private TextView tvState;
    private Handler handler;
    /** The running RSSI poll; null while none runs. */
    private Runnable rssiPoll;

    /**
     * Index of the next free slot in rssi, from 0 to 4; it goes back to 0 when a batch is full, a
     * read is cancelled or the device disconnects.
     */
    private int counter = 0;
    /**
     * The current batch of readings, stored as absolute values so that a smaller number means a
     * stronger signal.
     */
    private int[] rssi = new int[5];

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_live_tracking_close_location, container, false);
        setCancelable(false);

        ivState = view.findViewById(R.id.dialog_fragment_live_tracking_close_location_state_iv);
        tvState = view.findViewById(R.id.dialog_fragment_live_tracking_close_location_state_tv);
        Button btnClose = view.findViewById(R.id.dialog_fragment_live_tracking_close_location_close_btn);

        noBondManager = NoBondManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        leManager = LEManagerImpl.getInstance();

        handler = new Handler();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the pending poll post, and clearing rssiPoll stops a read already in
                // flight from posting the next one.
                handler.removeCallbacksAndMessages(null);
                rssiPoll = null;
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

    private void scanAndConnect() {
        // Scanning starts only when the enabler reports success; otherwise nothing more happens
        // until the next start or disconnect.
        BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), getActivity(), result ->
        {
            if (result.getSuccessful()) {
                // The filter lets through only the device whose MAC address equals the stored
                // device's, and its discovery triggers a reconnect whose success arrives through
                // onConnected.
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

    private void readRssiFrequently() {
        // The first read comes after one second. Every read callback posts the next one a second
        // later, whatever its result, while its poll is the running one: a new poll replaces it,
        // and closing, onStop and onDisconnected end it, also while a read is in flight.
        rssiPoll = new Runnable() {
            @Override
            public void run() {
                StartApplication.getDevice().readRssi(rssiEvent -> {
                    if (rssiEvent.wasSuccess()) {
                        // For example, -72 dBm is stored as 72.
                        int value = Math.abs(rssiEvent.rssi());
                        rssi[counter] = value;
                        counter++;
                        // The display changes only once all five slots have been filled since the
                        // last reset, so the first level appears about five seconds after polling
                        // starts.
                        if (counter == rssi.length) {
                            counter = 0;
                            double avg = findAverageWithoutUsingStream(rssi);
                            // Both thresholds are inclusive: readings 55, 58, 62, 60, 65 average
                            // exactly 60 and show very strong, an average of 70 shows strong, and
                            // an average of 79.2 shows weak.
                            if (avg <= 60) {
                                ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_1));
                                tvState.setText(context.getString(R.string.very_strong_signal));
                            } else if (avg <= 79) {
                                ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_2));
                                tvState.setText(context.getString(R.string.strong_signal));
                            } else {
                                ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_3));
                                tvState.setText(context.getString(R.string.weak_signal));
                            }
                        }
                    } else if (rssiEvent.wasCancelled()) {
                        counter = 0;
                        ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_4));
                        tvState.setText(context.getString(R.string.no_signal));
                    }

                    // Inside the lambda, this is the Runnable itself, so a poll that has been
                    // replaced or ended does not reschedule itself.
                    if (rssiPoll == this) {
                        handler.postDelayed(this, 1000);
                    }
                });
            }
        };
        handler.postDelayed(rssiPoll, 1000);
    }

    /**
     * The sum is cast before dividing so the fraction is kept: a sum of 396 over five slots gives
     * 79.2, not 79.
     */
    private double findAverageWithoutUsingStream(int[] array) {
        int sum = 0;
        for (int a : array)
            sum += a;

        return (double) sum / array.length;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered and started on each start, as onStop unregisters and stops them. RSSI is
        // polled only on an authenticated connection. Otherwise polling starts from onConnected
        // once the reconnect succeeds.
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED) && noBondManager.isAuthenticated()) {
            readRssiFrequently();
        } else {
            scanAndConnect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStop can run on a fragment whose device state is unavailable, so the listener is
        // removed only when there is one.
        if (leDevice != null && leDevice.getLEDeviceState() != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }

        if (leManager != null) {
            leManager.stopAllScanning();
        }

        // Stops the RSSI polling.
        handler.removeCallbacksAndMessages(null);
        rssiPoll = null;
    }

    @Override
    public void onConnected() {
        // The scan is no longer needed once a connection exists, and the new poll replaces any
        // poll that is still running.
        leManager.stopAllScanning();
        readRssiFrequently();
    }

    @Override
    public void onDisconnected(String message) {
        // Shows no signal, ends the poll and throws away the partial batch so that readings from
        // before the disconnect are not mixed with later ones. It then scans again.
        ivState.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_nahortungsfunktion_signalstaerke_4));
        tvState.setText(context.getString(R.string.no_signal));

        handler.removeCallbacksAndMessages(null);
        rssiPoll = null;
        counter = 0;
        scanAndConnect();
    }
}
