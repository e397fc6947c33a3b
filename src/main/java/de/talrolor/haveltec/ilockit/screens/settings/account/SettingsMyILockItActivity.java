/*
 * Shows and drives the settings screen for the lock returned by StartApplication.getLock(). It
 * fills the view with that lock's name, firmware text and personal code, and enables or disables
 * the settings as the BLE connection changes; for NoBond locks it also waits for authentication.
 * Removing a lock may first unlink it on the server (GPS locks) and send a peer delete over BLE
 * (authenticated NoBond locks), then ends in removeLock. A factory reset also ends in
 * factoryReset: directly after a write succeeds for bonded locks, or after NoBondManager reports
 * FACTORY_RESET_SUCCESS for NoBond locks. Listeners are registered in onCreate and onRestart and
 * removed again in onStop.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.ReadWriteListener;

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
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.SnackbarHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseFactoryReset;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.screens.alerts.AlertDialogFragment;
import de.talrolor.haveltec.ilockit.screens.changelockname.ChangeLockNameDialogFragment;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.firmwareupdate.FirmwareUpdateDialogFragment;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.settings.account.changepersonalcode.ChangePersonalCodeDialogFragment;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCacheForDeviceId;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveLock;

/**
 * Acts as the listener for its own view, for the BLE connection state, for AlertDialogFragment
 * button clicks and for NoBondManager status reports, so all of these callbacks arrive in this one
 * activity.
 */
public class SettingsMyILockItActivity extends BaseActivity implements SettingsMyILockItViewMvc.Listener,
        LEDeviceState.ConnectionStateListener, AlertDialogFragment.AlertDialogListener, NoBondManager.Listener {

    private static final String LOG_TAG = SettingsMyILockItActivity.class.getName();

    /**
     * Shared singleton preferences store, used to clear or rewrite per-lock entries when a lock is
     * removed or reset.
     */
    SharedPreferencesManager sharedPreferencesManager;
    /**
     * Singleton that reports whether BLE is on, can switch it on, and takes over the remaining
     * lock after a removal or reset.
     */
    LEManager leManager;
    /**
     * Set only in onCreate when the current lock is NoBond and left null otherwise, which is why
     * onRestart, onStop and the device-unlink callback test it before use.
     */
    private NoBondManager noBondManager;
    /**
     * Singleton BLE device wrapper, used both for connection-state callbacks and for writing reset
     * and peer-delete commands.
     */
    private LEDevice leDevice;
    /**
     * The view is created before setLayout runs, because setLayout writes the lock's name,
     * firmware text and code straight into it.
     */
    SettingsMyILockItViewMvc myILockItViewMvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        myILockItViewMvc = new SettingsMyILockItViewMvcImpl(LayoutInflater.from(this), null);
        myILockItViewMvc.registerListener(this);
        setToolbarText(getString(R.string.my_i_lock_it), null);

        leManager = LEManagerImpl.getInstance();
        leDevice = LEDeviceImpl.getInstance();
        leDevice.init();
        // The connection listener is registered on every start, so onConnected and onDisconnected
        // can switch the settings on and off while the screen is shown.
        leDevice.getLEDeviceState().registerConnectionStateListener(this);
        // Only NoBond locks need the NoBond manager; its status reports drive authentication and
        // factory-reset completion.
        if (StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        setLayout();

        // Content is set before the connection checks below, because disableSettings looks up
        // R.id.container with findViewById to place its snackbar.
        setContentView(myILockItViewMvc.getRootView());

        // Without a device nothing is disabled here. With one, a NoBond lock that is not
        // authenticated, or a device that is not connected, disables the settings; if both are
        // true, disableSettings runs twice.
        if (StartApplication.getDevice() != null) {
            if (null != noBondManager) {
                if (!noBondManager.isAuthenticated()) {
                    disableSettings();
                }
            }
            if (!StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {
                disableSettings();
            }
        }
    }

    /**
     * Turns each digit of the personal code into a space followed by a symbol of its colour: '0'
     * green, '1' blue, '2' red and '3' ice blue, at any position from 0 to 5. Example: "0123" gives
     * " green blue red iceBlue" using those symbols. Other characters, and positions after 5, add
     * only the space. An empty code gives "".
     */
    private String setUpCode(String code) {
        // Each colour symbol is built once per call from its code point, then reused for every
        // matching digit.
        StringBuilder growingCode = new StringBuilder();
        String red = String.valueOf(Utils.getEmojiByUnicode(10084));
        String iceBlue = String.valueOf(Utils.getEmojiByUnicode(9898));
        String blue = String.valueOf(Utils.getEmojiByUnicode(128153));
        String green = String.valueOf(Utils.getEmojiByUnicode(128154));

        // Worked case: for "32" the loop runs twice; i = 0 adds a space and the ice blue symbol, i
        // = 1 adds a space and the red symbol, giving two space-symbol pairs.
        for (int i = 0; i < code.length(); i++) {
            Log.i(LOG_TAG, "setUpCode: " + i);
            growingCode.append(" ");
            // The inner checks on i accept only positions 0 to 5, so the same digit gives the same
            // symbol at any of those positions.
            if (code.charAt(i) == '0') {
                if (i == 0) {
                    growingCode.append(green);
                } else if (i == 1) {
                    growingCode.append(green);
                } else if (i == 2) {
                    growingCode.append(green);
                } else if (i == 3) {
                    growingCode.append(green);
                } else if (i == 4) {
                    growingCode.append(green);
                } else if (i == 5) {
                    growingCode.append(green);
                }
            } else if (code.charAt(i) == '1') {
                if (i == 0) {
                    growingCode.append(blue);
                } else if (i == 1) {
                    growingCode.append(blue);
                } else if (i == 2) {
                    growingCode.append(blue);
                } else if (i == 3) {
                    growingCode.append(blue);
                } else if (i == 4) {
                    growingCode.append(blue);
                } else if (i == 5) {
                    growingCode.append(blue);
                }
            } else if (code.charAt(i) == '2') {
                if (i == 0) {
                    growingCode.append(red);
                } else if (i == 1) {
                    growingCode.append(red);
                } else if (i == 2) {
                    growingCode.append(red);
                } else if (i == 3) {
                    growingCode.append(red);
                } else if (i == 4) {
                    growingCode.append(red);
                } else if (i == 5) {
                    growingCode.append(red);
                }
            } else if (code.charAt(i) == '3') {
                if (i == 0) {
                    growingCode.append(iceBlue);
                } else if (i == 1) {
                    growingCode.append(iceBlue);
                } else if (i == 2) {
                    growingCode.append(iceBlue);
                } else if (i == 3) {
                    growingCode.append(iceBlue);
                } else if (i == 4) {
                    growingCode.append(iceBlue);
                } else if (i == 5) {
                    growingCode.append(iceBlue);
                }
            }
        }

        return growingCode.toString();
    }

    /**
     * Builds a confirmation dialog whose wording depends on whether the lock has a usable personal
     * code. Its positive button starts the removal path that fits the lock type.
     */
    private void showRemoveLockAlert() {

        String alertText;
        // A null code or the value "NO_HW_2" uses the plain text. Any other code is rendered by
        // setUpCode and inserted into the format string; "0123", for example, becomes four
        // space-symbol pairs.
        if (null == StartApplication.getLock().getPersCode() ||
                StartApplication.getLock().getPersCode().equals("NO_HW_2")) {
            alertText = getString(R.string.alert_remove_lock);
        } else {
            alertText = getString(R.string.alert_remove_lock_with_personal_code,
                    setUpCode(StartApplication.getLock().getPersCode()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertText)
                .setPositiveButton(getString(R.string.remove_lock), new DialogInterface.OnClickListener() {
                    // The progress shown here stays on screen until a removal path finishes or one
                    // of the failure branches hides it.
                    public void onClick(DialogInterface dialog, int id) {
                        // if the Lock is GPS secured we have to remove the relation on the server first
                        // In case of any error, dont do anything on the lock;)
                        myILockItViewMvc.showProgress(getString(R.string.progress_remove_lock));
                        try {
                            // GPS locks take priority over the NoBond check, so a lock that is
                            // both GPS and NoBond is unlinked on the server first and reaches the
                            // peer delete only from onDeviceUnlink.
                            if (StartApplication.getLock().isGPS()) {
                                UseCaseFactoryReset useCaseFactoryReset = new UseCaseFactoryReset();
                                useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 0);
                                useCaseFactoryReset.registerListener(new UseCaseFactoryReset.Listener() {
                                    @Override
                                    public void onDeviceUnlink(String message) {
                                        // After a successful unlink, the peer delete is sent only
                                        // if the device is connected and the NoBond manager exists
                                        // and is authenticated. In every other case the lock is
                                        // removed from local storage only.
                                        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED) && noBondManager != null && noBondManager.isAuthenticated()) {
                                            // after init was made on the lock (authenticated, GPS or no GPS) we can send peer delete cmd
                                            // and listen to a responding confirmation
                                            writeRemoveLock();
                                        } else {
                                            removeLock();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError volleyError, int errorTries) {
                                        Log.e(LOG_TAG, "onError: ", volleyError);
                                        // Order matters here: in Volley ClientError extends
                                        // ServerError and NoConnectionError extends NetworkError,
                                        // so the narrower types must be tested first or they would
                                        // fall into the broader branch.
                                        if (volleyError instanceof ClientError) {
                                            // For client errors the server's own message, parsed
                                            // from the response, is shown instead of a fixed text.
                                            ToastHelper.makeToast(SettingsMyILockItActivity.this, UtilsNetwork.parseVolleyError(volleyError), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                            myILockItViewMvc.hideProgress();
                                        } else if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                                            ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                            myILockItViewMvc.hideProgress();
                                        } else if (volleyError instanceof ServerError) {
                                            ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                            myILockItViewMvc.hideProgress();
                                        } else if (volleyError instanceof NetworkError) {
                                            ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                            myILockItViewMvc.hideProgress();
                                        } else if (volleyError instanceof ParseError) {
                                            ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                            myILockItViewMvc.hideProgress();
                                        } else if (volleyError instanceof AuthFailureError && errorTries <= 2) {
                                            // On an auth failure after at most 2 earlier errors,
                                            // the session is refreshed with the stored token and
                                            // the unlink is retried once the new session is there.
                                            // The listener registered above stays in place and
                                            // receives the result of the retry.
                                            Session session = new Session();
                                            session.registerListener(() -> useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 0));
                                            session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                                        } else {
                                            myILockItViewMvc.hideProgress();
                                            ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                                                    R.id.custom_toast_container);
                                        }
                                    }
                                });
                            } else if (StartApplication.getLock().isNoBond()) { // Check if NoBond, then we must send message to remove it from lock
                                if (noBondManager.isAuthenticated()) {
                                    writeRemoveLock();
                                } else {
                                    removeLock();
                                }
                            } else {   // if neither gps nor no-bond then just remove
                                removeLock();
                            }

                            // Reached only when nothing above threw; the catch below handles the
                            // other case.
                            dialog.dismiss();
                        } catch (NullPointerException e) {
                            myILockItViewMvc.hideProgress();
                            ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error,
                                    R.id.custom_toast_container);
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Deletes the current lock's database row by its id, then cleans up preferences and cache and
     * picks the next lock. Finally it returns to HomeActivity, or only toasts on cancellation.
     */
    private void removeLock() {
        int id = StartApplication.getLock().getId();
        new DbRemoveLock(new DbRemoveLock.DatabaseListener() {
            @Override
            public void onCompleted() {
                // Overwrites the last-selected-device entry with a fixed value, so it no longer
                // points at the removed lock.
                sharedPreferencesManager.save("LAST_SELECTED_DEVICE", "60:35:4B:79:D8:0B");
                // Both the entry keyed by the lock name and the one keyed by "IV_" plus the lock
                // name belong to this lock. They must be removed while getLock still returns it.
                sharedPreferencesManager.remove(StartApplication.getLock().getName());
                sharedPreferencesManager.remove("IV_" + StartApplication.getLock().getName());

                // Only GPS locks have cached data keyed by their lock id, so only they need this
                // second delete.
                if (StartApplication.getLock().isGPS()) {
                    DbDeleteCacheForDeviceId dbDeleteCacheForDeviceId = new DbDeleteCacheForDeviceId();
                    dbDeleteCacheForDeviceId.execute(StartApplication.getLock().getLockId());
                }

                // Check if there is a lock left
                new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                    @Override
                    public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                        // Listeners are stopped and the device forgotten only after the database
                        // work, right before the next lock is chosen.
                        leDevice.getLEDeviceState().stopAllListeners();
                        leDevice.forgetDevice();
                        myILockItViewMvc.hideProgress();
                        if (lock == null) {
                            // With no lock left, isNoBond is read from the removed lock before
                            // initDefault replaces it, and that flag is passed to the asynchronous
                            // clear.
                            sharedPreferencesManager.asyncClear(StartApplication.getLock().isNoBond());
                            StartApplication.initDefault();
                        } else {
                            // With a lock left, it becomes the current device together with its
                            // settings and key fob, so HomeActivity opens on it.
                            leManager.setDevice(lock, settings, keyFob);
                        }
                        startActivity(new Intent(SettingsMyILockItActivity.this, HomeActivity.class));
                        finish();
                    }
                }).execute();
            }

            @Override
            public void onCancelled() {
                // If the database delete is cancelled, the lock stays stored; the user sees a
                // toast and the screen stays open.
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG,
                        R.layout.custom_toast_error, R.id.custom_toast_container);
                myILockItViewMvc.hideProgress();
            }
        }).execute(id);
    }

    /**
     * Local half of a factory reset, called after the lock has accepted the reset. It forgets the
     * device at once, then deletes the lock row, cache and preferences and restarts the BLE
     * service if another lock remains.
     */
    private void factoryReset() {
        leDevice.getLEDeviceState().stopAllListeners();
        leDevice.forgetDevice();

        // first remove Lock from database
        DbRemoveLock dbRemoveLock = new DbRemoveLock(new DbRemoveLock.DatabaseListener() {
            @Override
            public void onCompleted() {
                // if GPS has been on, the cached data for the device will be removed too
                if (StartApplication.getLock().isGPS()) {
                    DbDeleteCacheForDeviceId dbDeleteCacheForDeviceId = new DbDeleteCacheForDeviceId();
                    dbDeleteCacheForDeviceId.execute(StartApplication.getLock().getLockId());
                }

                // clear preferences, then load the remaining lock
                sharedPreferencesManager.clear(() -> {
                    // Check if there is a lock left
                    new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                        @Override
                        public void onComplete(Lock lock, Settings settings, KeyFob keyFob) {
                            myILockItViewMvc.hideProgress();
                            if (lock != null) {
                                // These flags are written after the clear, so a remaining lock
                                // does not bring back the first-start or welcome screens.
                                sharedPreferencesManager.save("FIST_START", false);
                                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                                leManager.setDevice(lock, settings, keyFob);
                                // if there is a lock left, setDevice and call LeService new, to init new connection
                                Intent intent = new Intent(SettingsMyILockItActivity.this, LEService.class);
                                // Stopping and then starting LEService makes it begin a new
                                // connection for the lock that setDevice just selected.
                                stopService(intent);
                                startService(intent);
                            } else {
                                // With no lock left, the application falls back to its default
                                // lock. The welcome intro is still switched off.
                                StartApplication.initDefault();
                                sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                            }
                            Intent intent = new Intent(SettingsMyILockItActivity.this, HomeActivity.class);
                            // This path adds FLAG_ACTIVITY_NEW_TASK when starting HomeActivity;
                            // removeLock starts it without the flag.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            SettingsMyILockItActivity.this.finish();
                        }
                    }).execute();
                }, StartApplication.getLock().isNoBond());
            }

            @Override
            public void onCancelled() {
                // If the database delete is cancelled, the device has already been forgotten
                // above, but the lock row remains.
                myILockItViewMvc.hideProgress();
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG,
                        R.layout.custom_toast_error, R.id.custom_toast_container);
            }
        });

        dbRemoveLock.execute(StartApplication.getLock().getId());
    }

    /**
     * Sends the peer delete to a NoBond lock and removes the lock locally only once the write
     * succeeds, so a failed write leaves both the lock and the app data unchanged.
     */
    private void writeRemoveLock() {
        // Send Peer delete Cmd
        byte[] progNumber = new byte[1];
        progNumber[0] = 18;  // = 0x12
        // The first argument to response is the Base64-decoded auth id with the single byte 18
        // appended; an id of 16 decoded bytes gives 17 bytes. The decoded auth id itself is sent
        // as the command data.
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                        progNumber), Commands.RESPONSE_DELETE_PEER, Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)),
                new LEDevice.Listener() {
                    @Override
                    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
                        removeLock();
                    }

                    @Override
                    public void onFailed(ReadWriteListener.Status status) {
                        // On a failed write only the progress is hidden and a toast shown;
                        // removeLock is not called.
                        myILockItViewMvc.hideProgress();
                        ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG,
                                R.layout.custom_toast_error, R.id.custom_toast_container);
                    }
                });
    }

    /**
     * Sends the device-settings command with the one-byte payload 0b00000010 (value 2), using the
     * same auth-id-plus-18 prefix as writeRemoveLock.
     */
    private void writeFactoryResetToLock() {
        // Send factory reset Cmd
        byte[] progNumber = new byte[1];
        progNumber[0] = 18;  // = 0x12
        byte[] resetCmd = new byte[1];
        resetCmd[0] = 0b00000010;
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                        progNumber), Commands.RESPONSE_DEVICE_SETTINGS, resetCmd),
                new LEDevice.Listener() {
                    // Completion is not handled here: the local cleanup starts only when
                    // onNotifyStatus receives FACTORY_RESET_SUCCESS, and the progress stays shown
                    // until then or until ERROR_TIMEOUT.
                    @Override
                    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
                    }

                    @Override
                    public void onFailed(ReadWriteListener.Status status) {
                        myILockItViewMvc.hideProgress();
                        ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG,
                                R.layout.custom_toast_error, R.id.custom_toast_container);
                    }
                });
    }

    /**
     * Greys out the settings and shows a red snackbar. It needs the content view already set,
     * because the container is found with findViewById and cast to ConstraintLayout.
     */
    private void disableSettings() {
        myILockItViewMvc.disableSettings();
        SnackbarHelper.show((ConstraintLayout) findViewById(R.id.container), getString(R.string.snackbar_settings_not_connected_text), getString(R.string.snackbar_hide),
                getResources().getColor(R.color.alarmRed));
    }

    private void enableSettings() {
        myILockItViewMvc.enableSettings();
    }

    public void setLayout() {
        // A nickname, when set, is shown in place of the lock's own name.
        String name = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        myILockItViewMvc.setLockName(getString(R.string.i_lock_it_name) + name);

        // Plus locks get " I LOCK IT+ " between the label and the version, other locks a single
        // space. For a version v this gives label + " I LOCK IT+ v" or label + " v".
        String firmware = StartApplication.getLock().isILockITPlus() ? getString(R.string.firmversion) + " I LOCK IT+ " +
                StartApplication.getLock().getFirmwareVersion() : getString(R.string.firmversion) + " " +
                StartApplication.getLock().getFirmwareVersion();
        myILockItViewMvc.setFirmwareVersion(firmware);
        // Hardware version 2 and above shows the personal code row. The code itself is filled in
        // unless it is null or equals "PERS_CODE". Older hardware hides that layout.
        if (StartApplication.getLock().getHardwareVersion() >= 2) {
            myILockItViewMvc.setPersonalCodeText(getString(R.string.personal_Code));
            // The value "PERS_CODE" is treated like a missing code, so the row keeps its label
            // without a code.
            if (StartApplication.getLock().getPersCode() != null && !StartApplication.getLock().getPersCode().equals("PERS_CODE")) {
                myILockItViewMvc.setPersonalCode(StartApplication.getLock().getPersCode());
            }
        } else {
            myILockItViewMvc.hideLayoutForHW1();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent(this, SettingsMenuActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        myILockItViewMvc.registerListener(this);
        if (leDevice != null) {
            leDevice.getLEDeviceState().registerConnectionStateListener(this);
        }
        if (noBondManager != null) noBondManager.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        myILockItViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.getLEDeviceState().unregisterConnectionStateListener(this);
        }
        if (noBondManager != null) noBondManager.unregisterListener(this);
    }

    @Override
    public void onDisconnected(String disconnectName) {
        disableSettings();
    }

    @Override
    public void onConnected() {
        if (!StartApplication.getLock().isNoBond()) {
            enableSettings();
        } else {
            if (noBondManager.isAuthenticated()) {
                enableSettings();
            }
        }
    }

    @Override
    public void onFactoryResetClicked() {
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                getString(R.string.settings_reset_title),
                getString(R.string.settings_reset_text),
                getString(R.string.settings_reset),
                getString(R.string.no), null, "FACTORY_RESET", null);
        ShowDialogHelper.showDialog(alertDialogFragment, this, "TAG_FACTORY_RESET");
    }

    @Override
    public void onChangeLockNameClicked() {
        String name = StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        ChangeLockNameDialogFragment changeLockNameDialogFragment = ChangeLockNameDialogFragment.newInstance(StartApplication.getLock().getMacAddress(), name, 99);
        ShowDialogHelper.showDialog(changeLockNameDialogFragment, this, "TAG_CHANGE_LOCK_NAME");
    }

    @Override
    public void onFirmwareUpdateClicked() {
        FirmwareUpdateDialogFragment firmwareUpdateDialogFragment = FirmwareUpdateDialogFragment.newInstance(false, false, 0, (byte) 0);
        ShowDialogHelper.showDialog(firmwareUpdateDialogFragment, this, "TAG_FIRMWARE_UPDATE");
    }

    @Override
    public void onChangePersonalCodeClicked() {
        if (StartApplication.getLock().isGPS()) {
            if (Utils.isNetworkAvailable(StartApplication.getAppContext())) {
                ChangePersonalCodeDialogFragment changePersonalCodeDialogFragment = new ChangePersonalCodeDialogFragment();
                ShowDialogHelper.showDialog(changePersonalCodeDialogFragment, this, "TAG_COLOR_PICKER");
            } else {
                ToastHelper.makeToast(this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            }
        } else {
            ChangePersonalCodeDialogFragment changePersonalCodeDialogFragment = new ChangePersonalCodeDialogFragment();
            ShowDialogHelper.showDialog(changePersonalCodeDialogFragment, this, "TAG_COLOR_PICKER");
        }
    }

    @Override
    public void onRemoveLockClicked() {
        if (leManager.isBleActive()) {
            showRemoveLockAlert();
        } else {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_ble_title),
                    getString(R.string.dialog_ble_text), getString(R.string.dialog_ble_turn_ble_on),
                    getString(R.string.cancel), null, "TURN_BLUETOOTH_ON", null);
            ShowDialogHelper.showDialog(alertDialogFragment, this, "TAG_TURN_BLUETOOTH_ON");
        }
    }

    @Override
    public void positiveClick(String tag) {
        if (tag.equals("TURN_BLUETOOTH_ON")) {
            leManager.toggleBLE(true);
            return;
        }
        // to reset a GPS Lock -> ask the server to delete the key first
        // to reset a NON-GPS Lock -> just send Cmd to lock
        myILockItViewMvc.showProgress(getString(R.string.progress_reset_lock));
        // NoBond locks must be authenticated. If not, the progress is hidden again without a
        // message and nothing is sent.
        if (StartApplication.getLock().isNoBond()) {
            if (noBondManager.isAuthenticated()) {
                // For an authenticated NoBond GPS lock, the server unlink (second argument 1) must
                // succeed before the reset command is written to the lock.
                if (StartApplication.getLock().isGPS()) {
                    Log.d(LOG_TAG, "positiveClick: sart sending the request");
                    UseCaseFactoryReset useCaseFactoryReset = new UseCaseFactoryReset();
                    useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 1);
                    useCaseFactoryReset.registerListener(new UseCaseFactoryReset.Listener() {
                        @Override
                        public void onDeviceUnlink(String message) {
                            Log.d(LOG_TAG, "onDeviceUnlink: " + message);
                            writeFactoryResetToLock();
                        }

                        @Override
                        public void onError(VolleyError volleyError, int errorTries) {
                            Log.e(LOG_TAG, "onError: ", volleyError);
                            // The same type order as in the remove flow applies: narrower Volley
                            // errors are tested before the types they extend.
                            if (volleyError instanceof ClientError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, UtilsNetwork.parseVolleyError(volleyError), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (volleyError instanceof ServerError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (volleyError instanceof NetworkError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (volleyError instanceof ParseError) {
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                                myILockItViewMvc.hideProgress();
                            } else if (volleyError instanceof AuthFailureError && errorTries <= 2) {
                                Session session = new Session();
                                session.registerListener(() -> useCaseFactoryReset.unlinkDevice(StartApplication.getLock().getLockId(), 1));
                                session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                            } else {
                                myILockItViewMvc.hideProgress();
                                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                                        R.id.custom_toast_container);
                            }
                        }
                    });
                } else {
                    // An authenticated NoBond lock without GPS gets the reset command at once,
                    // with no server request.
                    writeFactoryResetToLock();
                }
            } else {
                myILockItViewMvc.hideProgress();
            }
        } else {
            // Bonded locks receive the single byte 0b00000010 on the OTHERS characteristic without
            // any server request, and a successful write calls factoryReset directly.
            leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{0b00000010}, new LEDevice.Listener() {
                @Override
                public void onSuccess(ReadWriteListener.ReadWriteEvent e) {
                    factoryReset();
                }

                @Override
                public void onFailed(ReadWriteListener.Status status) {
                    // A failed write leaves the lock and all stored data in place; only the
                    // progress is hidden and a toast shown.
                    myILockItViewMvc.hideProgress();
                    ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG,
                            R.layout.custom_toast_error, R.id.custom_toast_container);
                }
            });
        }
    }

    @Override
    public void negativeClick(String tag) {

    }

    @Override
    public void onComplete(String tag, Bundle b) {

    }

    @Override
    public void onNotifyStatus(NoBondStatus status) {
        switch (status) {
            case FACTORY_RESET_SUCCESS:
                factoryReset();
                break;
            case ERROR_TIMEOUT:
                ToastHelper.makeToast(SettingsMyILockItActivity.this, getString(R.string.toast_error_time_out), Toast.LENGTH_SHORT, R.layout.custom_toast_error,
                        R.id.custom_toast_container);
                myILockItViewMvc.hideProgress();
                break;
            case AUTHENTICATION_SUCCESSFUL:
                enableSettings();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumbers, byte[] cmd) {

    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumbers, byte[] cmd) {

    }
}
