package de.talrolor.haveltec.ilockit.screens.paring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceState;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

/**
 * Teaches a new key fob or phone to the lock. The pairing itself runs between the lock and the new
 * device; this dialog tells the user what to do and shows the outcome. A no-bond lock reports it
 * through its status messages. A bonded lock asks this phone to let go of the connection when the
 * new device wants it (LEDeviceImpl answers OTHERS 0x11 and disconnects), so the disconnect is the
 * outcome shown here.
 */
public class PairNewDeviceDialogFragment extends DialogFragment implements NoBondManager.Listener, LEDeviceState.ConnectionStateListener {

    private TextView tvState;
    private LEDevice leDevice;
    private NoBondManager noBondManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_pair_new_device, container, false);

        tvState = view.findViewById(R.id.dialog_fragment_pair_new_device_state_tv);
        Button btnClose = view.findViewById(R.id.dialog_fragment_pair_new_device_close_btn);

        leDevice = LEDeviceImpl.getInstance();
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        } else {
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        } else {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        switch (status) {
            case START_BONDING_MODE_FROM_KEY_FOB:
                tvState.setText(R.string.dialog_fragment_pair_new_device_bonding_mode);
                break;
            case BONDING_COMPLETED:
                tvState.setText(R.string.dialog_fragment_pair_new_device_completed);
                break;
            case MAX_AMOUNT_OF_BONDINGS:
                tvState.setText(R.string.dialog_fragment_pair_new_device_max_bondings);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(String mac) {
        tvState.setText(R.string.dialog_fragment_pair_new_device_released);
    }
}
