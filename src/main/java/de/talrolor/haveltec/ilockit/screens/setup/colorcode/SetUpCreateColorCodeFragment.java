/*
 * Lets the user enter a six-slot colour code during lock setup, sends it to the lock over
 * Bluetooth and then moves the setup flow on. The colour buttons and the remove button edit the
 * colors list through addColor and removeColor. In that list 99 marks an empty slot, and at most
 * one slot carries the input cursor. Sending packs the six digits into three bytes in data and
 * writes them either as a plain characteristic write or, for no-bond locks, inside a NoBondManager
 * command frame. The write result comes back through onSuccess or onNotifyStatus, which store the
 * code and init the device. onColorCodeWriteSuccess, reached through the listener registered in
 * onCreateView, either links a GPS lock with the server or skips straight to step 4.
 */
package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BondListener;
import com.idevicesinc.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrors;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.OnDatabaseTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to several sources at once: the view, the LE device (as device listener and as
 * colour-code set-up listener), the no-bond manager and database tasks.
 */
public class SetUpCreateColorCodeFragment extends Fragment implements SetUpCreateColorCodeListener, OnDatabaseTask,
        SetUpCreateColorCodeViewMvc.Listener, NoBondManager.Listener, LEDevice.Listener {

    private static final String LOG_TAG = SetUpCreateColorCodeFragment.class.getName();

    private LEManager leManager;
    private LEDevice leDevice;
    /**
     * Empty until setUpList runs, then six slots; each ColorCode holds a colour digit 0 to 3 or 99
     * for empty, plus whether it is the current input slot.
     */
    private ArrayList<ColorCode> colors = new ArrayList<>();

    private SetUpCreateColorCodeViewMvc setUpCreateColorCodeViewMvc;

    private SetUpListener setUpListener;

    /**
     * Last code packed by onSendCodeClicked; onNotifyStatus and onSuccess format it into the
     * lock's personal code, so it must be set before any write result arrives.
     */
    private byte[] data;
    private NoBondManager noBondManager;
    private SharedPreferencesManager sharedPreferencesManager;

    /**
     * Set while the GPS server link runs so setUserVisibleHint does not reset the slots underneath
     * it; only the failure paths clear it again.
     */
    private boolean isRequestRunning = false;
    /**
     * True from a no-bond code write until WRITE_SUCCESS; onResume re-registers with the no-bond
     * manager only while it is true.
     */
    private boolean isCodeWriteRunning = false;

    public SetUpCreateColorCodeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both BLE objects are shared singletons; the device is initialised each time the view is
        // created, before this fragment registers with it.
        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        leDevice.init();
        ((LEDeviceImpl) leDevice).registerSetUpCreateColorCodeListener(this);
        leDevice.registerListener(this);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        setUpCreateColorCodeViewMvc = new SetUpCreateColorCodeViewMvcImpl(LayoutInflater.from(getContext()), container);
        setUpCreateColorCodeViewMvc.registerListener(this);
        return setUpCreateColorCodeViewMvc.getRootView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop and onResume pair up so view, device and no-bond callbacks only reach this
        // fragment while it is on screen; no-bond ones only until the code write succeeded.
        setUpCreateColorCodeViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.unregisterListener(this);
        }
        if (noBondManager != null) {
            noBondManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpCreateColorCodeViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.registerListener(this);
        }
        if (noBondManager != null && isCodeWriteRunning) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity is not a SetUpListener the cast failure is only logged, and
        // setUpListener stays null for later skip and showErrorLayout calls.
        try {
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "Activity dont impl. this interface", e);
        }
    }

    /**
     * Moves the cursor one slot back and empties the slot it lands on, by finding the first
     * unselected slot followed by the selected one. Example: slots 0 and 1 filled, cursor on 2; at
     * i = 1 slot 2 is emptied and slot 1 becomes empty and selected. With the cursor on slot 0
     * nothing changes. When all six slots are filled no slot is selected, so the loop reaches i =
     * 5 and reopens the last slot.
     */
    private void removeColor() {
        for (int i = 0; i < colors.size(); i++) {
            if (i == 5) {
                // last field: reset to the default color code and keep it selected
                colors.set(5, new ColorCode(99, true));
                updateItemSelector(5);
            } else if (i == 0 && colors.get(i).isSelected()) {
                break;
            } else if (!colors.get(i).isSelected() && colors.get(i + 1).isSelected()) {
                colors.set(i + 1, new ColorCode(99, false));
                colors.set(i, new ColorCode(99, true));
                updateItemSelector(i + 1);
                updateItemSelector(i);
                break;
            }
        }
    }

    /**
     * Writes the colour into the selected slot and moves the cursor to the next one. On the last
     * slot the cursor is dropped and no slot stays selected, which removeColor relies on to reopen
     * slot 5. With no selected slot the call changes nothing.
     */
    private void addColor(int codeColor) {
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).isSelected()) {
                colors.set(i, new ColorCode(codeColor, false));
                updateColorCode(i);
                if (i != 5) {
                    colors.set(i + 1, new ColorCode(99, true));
                    updateItemSelector(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Only the slot's frame drawable changes here; its fill is set by updateColorCode.
     */
    private void updateItemSelector(int index) {
        if (colors.get(index).isSelected()) {
            setUpCreateColorCodeViewMvc.setItemSelector(index, getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
        } else {
            setUpCreateColorCodeViewMvc.setItemSelector(index, getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        }
    }

    /**
     * Maps colour digits 0 to 3 to fill drawables; any other value, such as the empty marker 99,
     * leaves the view as it is.
     */
    private void updateColorCode(int index) {
        switch (colors.get(index).getCodeColor()) {
            case 0:
                //green
                setUpCreateColorCodeViewMvc.setColorCode(index, getResources().getDrawable(R.drawable.rounded_color_filled_green));
                break;
            case 1:
                //blue
                setUpCreateColorCodeViewMvc.setColorCode(index, getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                break;
            case 2:
                //red
                setUpCreateColorCodeViewMvc.setColorCode(index, getResources().getDrawable(R.drawable.rounded_color_filled_red));
                break;
            case 3:
                //ice blue
                setUpCreateColorCodeViewMvc.setColorCode(index, getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                break;
        }
    }

    /**
     * Each of the three error layouts hides the entry controls after showing its message.
     */
    public void setColorCodeErrorLayout() {
        setUpCreateColorCodeViewMvc.showColorCodeErrorLayout();
        hide();
    }

    public void setBondingErrorLayout() {
        setUpCreateColorCodeViewMvc.showBondingErrorLayout();
        hide();
    }

    public void setSqlAddErrorLayout() {
        setUpCreateColorCodeViewMvc.showSqlAddErrorLayout();
        hide();
    }

    private void hide() {
        setUpCreateColorCodeViewMvc.hide();
    }

    private void setVisibilityOfTransferCodeBtn() {
        // Slots fill strictly in order, so a colour in slot 5 means all six are set and the code
        // may be sent.
        if (colors.get(5).getCodeColor() != 99) {
            setUpCreateColorCodeViewMvc.setCodeBtnVisibility(View.VISIBLE);
        } else {
            setUpCreateColorCodeViewMvc.setCodeBtnVisibility(View.INVISIBLE);
        }
    }

    private void setUpList() {
        colors.clear();
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                //set first color selected
                colors.add(i, new ColorCode(99, true));
            } else {
                //set other colors not selected
                colors.add(i, new ColorCode(99, false));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The slot list is built here each time the page becomes visible while resumed. This is
        // skipped while a GPS upload runs, so its state is kept.
        if (isVisibleToUser && isResumed() && !isRequestRunning) {
            // Ice blue is offered only on no-bond locks.
            int visibility = StartApplication.getLock().isNoBond() ? View.VISIBLE : View.INVISIBLE;
            setUpCreateColorCodeViewMvc.setIceBlueVisibility(visibility);
            setUpList();
        }
    }

    @Override
    public void onTaskCompleted(boolean result) {
        // Any database task completion, whatever its result, shuts BLE down and restarts the setup
        // activity from the beginning.
        leManager.shutdown();
        Intent intent = new Intent(getActivity(), SetUpActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onGreenClicked() {
        // Each colour button passes its digit (green 0, blue 1, red 2, ice blue 3) and then
        // rechecks whether the send button may show.
        addColor(0);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onBlueClicked() {
        addColor(1);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onRedClicked() {
        addColor(2);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onIceBlueClicked() {
        addColor(3);
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onSendCodeClicked() {
        // The list has six entries only after setUpList has run from setUserVisibleHint; otherwise
        // a warning toast is shown.
        if (colors != null && colors.size() == 6) {
            String color1 = colors.get(0).getCodeColor() + "";

            String color2 = colors.get(1).getCodeColor() + "";

            String color3 = colors.get(2).getCodeColor() + "";

            String color4 = colors.get(3).getCodeColor() + "";

            String color5 = colors.get(4).getCodeColor() + "";

            String color6 = colors.get(5).getCodeColor() + "";

            // Each pair of one-digit colours is read as a two-digit decimal number, so a byte is
            // 10 times the first colour plus the second. Example: green, blue, red, red, ice blue,
            // green give "01", "22", "30", that is bytes 1, 22 and 30; the largest pair, "33",
            // fits in a byte.
            byte b1 = Byte.parseByte(color1 + color2),
                    b2 = Byte.parseByte(color3 + color4),
                    b3 = Byte.parseByte(color5 + color6);
            data = new byte[]{b1, b2, b3};

            //write data
            //check first if the lock is noBond lock
            if (!StartApplication.getLock().isNoBond()) {
                // Bonded path: a plain write to the personal-code characteristic, whose success
                // event is handled in onSuccess.
                leDevice.write(Constants.SERVICE, Constants.PERSONAL_CODE, data);
            } else {
                noBondManager = NoBondManagerImpl.getInstance();
                // The flag and the listener are set before writing, so the WRITE_SUCCESS status
                // reaches onNotifyStatus.
                isCodeWriteRunning = true;
                noBondManager.registerListener(this);
                // The frame starts with the decoded auth id followed by 0x12; it goes to
                // noBondManager.response together with RESPONSE_PERSONAL_CODE and the code bytes,
                // and that result is what is written.
                byte[] array = Utils.concat(
                        Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                        new byte[]{0x12});
                array = noBondManager.response(array, Commands.RESPONSE_PERSONAL_CODE, data);
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, array);
            }
        } else {
            ToastHelper.makeToast(getActivity(),
                    "Color code muss 6 stellen lang sein",
                    Toast.LENGTH_SHORT,
                    R.layout.custom_toast_warning,
                    R.id.custom_toast_container);
        }
    }

    @Override
    public void onRestartSetUpClicked() {
        // Restarting shuts BLE down before sending the flow back to setup step 0.
        leManager.shutdown();
        setUpListener.skip(0);
    }

    @Override
    public void onRemoveClicked() {
        removeColor();
        setVisibilityOfTransferCodeBtn();
    }

    @Override
    public void onColorCodeWriteSuccess() {
        Log.d(LOG_TAG, "onColorCodeWriteSuccess: ");
        // Only GPS locks need the server link; other locks go to step 4 at once.
        if (StartApplication.getLock().isGPS()) {
            //write LongTermKey to gps
            //Make gps entry at server
            if (noBondManager == null) {
                noBondManager = NoBondManagerImpl.getInstance();
            }
            isRequestRunning = true;
            // Progress is shown and the entry controls are hidden while the upload runs.
            setUpCreateColorCodeViewMvc.showProgress();
            hide();
            try {
                uploadLtkForGps();
            } catch (Exception e) {
                isRequestRunning = false;
                byte[] data = Utils.concat(
                        Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                        new byte[]{0x12});
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(data, Commands.RESPONSE_DELETE_PEER, Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)));
                if (leDevice.getSetUpErrorCallback() != null) {
                    leDevice.getSetUpErrorCallback().generalError();
                }
            }
        } else {
            goToSuccessScreen();
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers digit, byte[] data) {

    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers digit, byte[] data) {

    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        //init device
        switch (status) {
            case WRITE_SUCCESS:
                // On the no-bond path the code is stored only once the lock reports the write as
                // done.
                StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
                leDevice.initDevice(StartApplication.getDevice());
                // One-shot: the listener is dropped after success, and not added again on resume,
                // so a later status does not init the device again.
                isCodeWriteRunning = false;
                noBondManager.unregisterListener(this);
                break;
        }
    }

    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
        // Handles only writes to the personal-code characteristic; other successful events are
        // ignored.
        if (e.charUuid() == Constants.PERSONAL_CODE) {
            // check if need a bonding
            StartApplication.getLock().setPersCode(Utils.formatByteCode(data)); //set personal code
            // An unbonded lock is bonded first; initDevice runs only on SUCCESS or
            // ALREADY_BONDING_OR_BONDED, and any other bond result shows the bonding error.
            if (!e.device().is(BleDeviceState.BONDED)) {
                e.device().bond(new BondListener() {
                    @Override
                    public void onEvent(BondEvent event) {
                        switch (event.status()) {
                            case SUCCESS:
                            case ALREADY_BONDING_OR_BONDED:
                                leDevice.initDevice(event.device());
                                break;
                            default:
                                setBondingErrorLayout();
                                break;
                        }
                    }
                });
            } else {
                leDevice.initDevice(e.device());
            }
        }
    }

    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // Any failure reported to this listener shows the colour-code error.
        setColorCodeErrorLayout();
    }

    /**
     * Registers the lock with the server, sending its name, GPS id, auth id as hex, MAC address,
     * long-term key as unwrapped Base64 and personal code. The listener below handles the reply
     * and its retries; exceptions thrown here go back to onColorCodeWriteSuccess.
     */
    private void uploadLtkForGps() throws Exception {
        Log.d(LOG_TAG, "uploadLtkForGps: ");
        UseCaseDevices useCaseDevices = new UseCaseDevices();
        // base64 is final so the retry callbacks below can resend the same key.
        final String base64 = Base64.encodeToString(leDevice.getLongTermKey(), Base64.NO_WRAP);
        useCaseDevices.setDevice(StartApplication.getLock().getName(),
                StartApplication.getLock().getUniqueGPSId(),
                Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),
                StartApplication.getLock().getMacAddress(),
                base64,
                StartApplication.getLock().getPersCode());
        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onDeviceFetched(JSONArray response) {

            }

            @Override
            public void onDevicesFetched(JSONArray response) {

            }

            @Override
            public void onDeviceLinked(JSONObject response) {
                Log.d(LOG_TAG, "onDeviceLinked: " + response);
                try {
                    //store response data in the lock and the database
                    DbUpdateLock dbUpdateLock = new DbUpdateLock();
                    // The server's id and expiryDate are copied onto the lock before it is saved,
                    // and a flag keyed by the lock name records the link. A missing field throws
                    // JSONException, which is only printed, so no screen change follows.
                    StartApplication.getLock().setLockId(response.getString("id"));
                    StartApplication.getLock().setExpireDate(response.getString("expiryDate"));
                    dbUpdateLock.execute(StartApplication.getLock());
                    sharedPreferencesManager.save(StartApplication.getLock().getName() + "_DEVICE_LINKED", true);
                    goToSuccessScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onKeySync() {

            }

            /**
             * retries the request, otherwise removes the lock from the db and deletes the peer on the lock
             */
            @Override
            public void onError(VolleyError e, int requestCount) {
                Log.e(LOG_TAG, "Network time: " + e.getNetworkTimeMs());
                // requestCount comes from UseCaseDevices; requests are repeated while it is at
                // most 2, and after that the lock setup is rolled back.
                if (e instanceof com.android.volley.AuthFailureError && requestCount <= 2) {
                    Log.e(LOG_TAG, "onError: AuthFailureError, trying again.");
                    // On an auth failure a new session is fetched with the saved token, and the
                    // same request is sent again once that session arrives.
                    Session session = new Session();
                    session.getSession(sharedPreferencesManager.load("TOKEN", ""));
                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseDevices.setDevice(StartApplication.getLock().getName(),
                                    StartApplication.getLock().getUniqueGPSId(),
                                    Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),
                                    StartApplication.getLock().getMacAddress(), base64,
                                    StartApplication.getLock().getPersCode());
                        }
                    });
                } else if ((e instanceof com.android.volley.ClientError || e instanceof com.android.volley.TimeoutError) && requestCount <= 2) {
                    Log.e(LOG_TAG, "onError: TimeoutError/ ClientError, trying again.");
                    // Client errors and timeouts are resent at once, without a new session.
                    useCaseDevices.setDevice(StartApplication.getLock().getName(),
                            StartApplication.getLock().getUniqueGPSId(),
                            Utils.byteArrayToHex(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),
                            StartApplication.getLock().getMacAddress(), base64,
                            StartApplication.getLock().getPersCode());
                } else {
                    Log.e(LOG_TAG, "onError: too many tries (" + requestCount + ") or unknown error");
                    // For a client error the response body is decoded with the charset from its
                    // headers and logged.
                    if ((e instanceof com.android.volley.ClientError)) {
                        if (e.networkResponse != null) {
                            try {
                                String errorData = new String(e.networkResponse.data,
                                        HttpHeaderParser.parseCharset(e.networkResponse.headers));
                                Log.d(LOG_TAG, "Error network response data JSON: " + errorData);
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Rollback removes the lock from the database first. Only once that completes
                    // are the first-start and last-device preferences reset, the peer deleted on
                    // the lock and the general error raised. If the removal is cancelled, the SQL
                    // add error layout is shown instead.
                    isRequestRunning = false;
                    DbRemoveLock dbRemoveLock = new DbRemoveLock(new DbRemoveLock.DatabaseListener() {
                        @Override
                        public void onCompleted() {
                            SharedPreferencesManager.getInstance().save("FIST_START", true);
                            SharedPreferencesManager.getInstance().remove("LAST_SELECTED_DEVICE");
                            byte[] data = Utils.concat(
                                    Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                                    new byte[]{0x12});
                            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(data, Commands.RESPONSE_DELETE_PEER, Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)));
                            if (leDevice.getSetUpErrorCallback() != null) {
                                leDevice.getSetUpErrorCallback().generalError();
                            }
                        }

                        @Override
                        public void onCancelled() {
                            setUpListener.showErrorLayout(SetUpErrors.SQL_ADD);
                        }
                    });
                    dbRemoveLock.execute(StartApplication.getLock().getId());
                }
                // Every error is logged here, whichever branch ran.
                Log.e(LOG_TAG, "onError: ", e);
            }
        });

    }

    /**
     * The non-GPS path and a successful server link both end here.
     */
    private void goToSuccessScreen() {
        setUpListener.skip(4);
    }


    @Override
    public void onTaskStarted() {

    }

    @Override
    public void onTaskCanceled() {

    }

}
