/*
 * Checks the firmware of the connected lock or of a key fob against a server catalogue, downloads
 * the matching zip into private app storage and flashes it over Bluetooth with the DFU library,
 * all inside one non-cancelable dialog. onCreateView registers the fragment as listener, reads
 * battery level and lock state and requests a catalogue entry. Catalogue replies set downloadLink
 * and newFirmwareVersion. The download button writes the zip, and the start button must pass
 * prepareLock before startFirmwareUpdate picks a direct, NoBond challenge or key fob path. DFU
 * progress callbacks drive the layouts and chain a bootloader update into a firmware update.
 */
package de.talrolor.haveltec.ilockit.screens.firmwareupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BondListener;
import com.idevicesinc.sweetblue.DiscoveryListener;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.ReadWriteListener;
import com.idevicesinc.sweetblue.utils.Uuids;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LEWriter;
import de.talrolor.haveltec.ilockit.bluetooth.LeNotify;
import de.talrolor.haveltec.ilockit.bluetooth.UtilsLE;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.services.DfuService;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.DownloadHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.network.FirmwareVersionOptions;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseFirmwareVersions;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.User;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object listens to the view, the catalogue use case, the connected device, the NoBond manager
 * and the LE manager, so every callback below reads and writes the same fields. The order in which
 * those callbacks arrive decides which layout is shown.
 */
public class FirmwareUpdateDialogFragment extends DialogFragment implements FirmwareUpdateViewMvc.Listener, UseCaseFirmwareVersions.Listener,
        LEDevice.Listener, NoBondManager.Listener, LEManager.Listener {

    static final String LOG_TAG = FirmwareUpdateDialogFragment.class.getName();

    FirmwareUpdateViewMvc firmwareUpdateViewMvc;
    LEDevice leDevice;
    LEManager leManager;
    NoBondManager noBondManager;
    /**
     * DFU target found by the NoBond scan in onNotifyUserInputOutput. onManagerStateChanged treats
     * null as "the scan ended without finding it", and onError stops its discovery when it is set.
     */
    BleDevice dfuTarg;
    /**
     * Key fob found either by the scan in onKeyFobDiscovered or by name in startFirmwareUpdate. It
     * is null until then, and onManagerStateChanged uses that null to detect a key fob scan that
     * found nothing.
     */
    BleDevice leKeyFob;

    /**
     * Raw signed byte, from the battery characteristic or from the first byte of a NoBond reply.
     * prepareLock requires at least 40 before an update may start.
     */
    private byte batteryLevel;
    /**
     * True when the lock reports the state that allows an update: value 0 on the GATT
     * characteristic, or first byte 11 in a NoBond reply. It stays false until one of those
     * replies arrives.
     */
    private boolean lockState;

    /**
     * URL used by downloadFirmware. firmwareIsOutOfDate and updateBootloader set it. The
     * BOOTLOADER download branch then replaces it with the firmware URL before starting the second
     * download.
     */
    private String downloadLink;
    /**
     * Key fob firmware version passed in through the arguments. Only the key fob catalogue cases
     * compare against it.
     */
    private byte firmwareVersion;
    // firmware version of the catalogue entry offered for the update
    private int newFirmwareVersion;

    /**
     * Zip chosen by startFirmwareUpdate. The NoBond path reads it again much later, inside the
     * challenge-response callback, so it must not change in between.
     */
    File mFile;
    /**
     * Last DFU initiator built. Each start path replaces it, and the key fob paths only build a
     * new one when a matching device name is found.
     */
    DfuServiceInitiator initiator;
    /**
     * Host context stored in onAttach. Starting services, locating the files directory and
     * starting DFU all depend on it being set.
     */
    Context context;
    /**
     * Catalogue entry kept when the bootloader path is chosen, so the bootloader download can read
     * the firmware URL from it afterwards.
     */
    private JSONObject jsonObject;

    // Timer
    Runnable runTimeout;
    /**
     * Created only by the NO_BOND start path. Its 10 second runnable shows the error layout unless
     * the DFU challenge arrives first and removes it.
     */
    Handler handlerTimeout;

    /**
     * Set once the DFU library reports the process starting. checkTransferStart then stops
     * offering the transfer, and onResume stops re-registering the device listener.
     */
    boolean isFirmewareUpdateStarted = false;
    /**
     * Set by updateBootloader, so that download and start both take the BOOTLOADER branch.
     * onDfuCompleted clears it when the bootloader has been flashed.
     */
    boolean isBootloaderUpdate;
    /**
     * Marks the firmware update that follows a bootloader update, so onDfuProcessStarting shows
     * the "part two" label.
     */
    boolean isSecondPartStarted;

    // check key fob or lock
    boolean isKeyFob;
    /**
     * CH or DE variant of the key fob, from the arguments. It selects the catalogue entry and the
     * zip file name.
     */
    private boolean isKeyFobCH;
    /**
     * Key fob serial number padded with leading zeroes. A device is accepted only when its
     * advertised name contains "KEYFOB-" followed by this value.
     */
    private String serialNum;

    // DFU Challenge & Response
    private byte[] challenge;

    // DFU
    private static final int MY_PERMISSION_WRITE_REQUEST_CODE = 31;
    /**
     * Every DFU start below enables packet receipt notifications with this value, which is the
     * number of packets sent before the target must acknowledge.
     */
    private static final int PRN_VALUE = 6;

    /**
     * The flags travel in the argument Bundle rather than in fields, so they survive the fragment
     * being re-created. showInitFirmwareProgress reads them back using the same four keys.
     */
    public static FirmwareUpdateDialogFragment newInstance(boolean isKeyFob, boolean isKeyFobCH, int keyFobSerialNum, byte keyFobFirmwareVersion) {
        FirmwareUpdateDialogFragment firmwareUpdateDialogFragment = new FirmwareUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB", isKeyFob);
        args.putBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB_CH", isKeyFobCH);
        args.putInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM", keyFobSerialNum);
        args.putByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION", keyFobFirmwareVersion);
        firmwareUpdateDialogFragment.setArguments(args);

        return firmwareUpdateDialogFragment;
    }

    /**
     * Listeners are registered before showInitFirmwareProgress runs, because the battery and
     * lock-state requests sent there reply through these callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set the dialog cancelable to false
        setCancelable(false);
        // create a new instance of the viewMvc
        firmwareUpdateViewMvc = new FirmwareUpdateViewMvcImpl(LayoutInflater.from(getContext()), container);
        // Init LE manager
        leManager = LEManagerImpl.getInstance();
        // register this as listener for LE manager
        leManager.registerListener(this);
        // Init LE device
        leDevice = LEDeviceImpl.getInstance();
        // register this as listener for LE device
        leDevice.registerListener(this);
        // stop additional listeners
        leDevice.getLEDeviceState().stopAllListeners();

        // noBondManager is created only for NoBond locks and otherwise stays null. onResume and
        // onStop check for that null, and every NoBond-only path assumes the lock is NoBond.
        if (StartApplication.getLock().isNoBond()) {
            // init NoBond manager
            noBondManager = NoBondManagerImpl.getInstance();
            // register this as listener for no bond manager
            noBondManager.registerListener(this);
        }

        // register the listener to the viewMvc
        firmwareUpdateViewMvc.registerListener(this);
        // show dfu progress and init firmware update
        showInitFirmwareProgress();
        // return the rootView and set it in onCreateView
        return firmwareUpdateViewMvc.getRootView();

    }

    /**
     * Stops and then starts LEService with the same intent, which restarts it. The failure paths
     * call this after a DFU or scan has taken the device away. It needs context from onAttach.
     */
    final void reInitService() {
        Log.d(LOG_TAG, "onReconnectClicked: start service");
        Intent i = new Intent(context, LEService.class);
        context.stopService(i);
        context.startService(i);
    }

    /**
     * Sends the two readiness queries, loads the arguments, then requests at most one catalogue
     * entry. Finally it registers the DFU progress listener, which happens whether or not the
     * network is available.
     */
    private void showInitFirmwareProgress() {

        // NoBond locks are queried by writing NoBond requests to the auth characteristic. Each
        // request is keyed with the Base64-decoded auth id plus a trailing byte 18, and the
        // replies come back through onNotifyUserInputOutput. Other locks answer plain reads
        // through onSuccess.
        if (StartApplication.getLock().isNoBond()) {
            // Get Battery Level and Lock State for NoBond lock

            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.REQUEST_BATTERY_LEVEL));

            leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.REQUEST_LOCK_STATE));

        } else {
            // Get Battery Level for Classic and Plus lock
            leDevice.read(Uuids.BATTERY_LEVEL);
            // Get Lock State for Classic and Plus lock
            leDevice.read(Constants.SERVICE, Constants.LOCKSTATE);
        }

        // init use case firmware versions
        UseCaseFirmwareVersions useCaseFirmwareVersions = new UseCaseFirmwareVersions();
        // register this as listener for use case firmware versions
        useCaseFirmwareVersions.registerListener(this);

        // get bundle data
        if (getArguments() != null) {
            // get key fob bundle data
            isKeyFob = getArguments().getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB");
            // The CH flag is also stored on the shared key fob object, because the catalogue
            // choice below and onKeyFobBonded read it from there, not from this field.
            isKeyFobCH = getArguments().getBoolean("FIRMWARE_UPDATE_DIALOG_IS_KEY_FOB_CH");
            // Example: if formatLeadingZeroes turns 42 into "00042", startFirmwareUpdate and
            // onKeyFobDiscovered then look for a name containing "KEYFOB-00042".
            serialNum = Utils.formatLeadingZeroes(getArguments().getInt("FIRMWARE_UPDATE_DIALOG_KEY_FOB_SERIAL_NUM"));
            firmwareVersion = getArguments().getByte("FIRMWARE_UPDATE_DIALOG_KEY_FOB_FIRMWARE_VERSION");

            // set isKeyFobCH in StartApplication Class
            StartApplication.getKeyFob().setKeyFobCH(isKeyFobCH);
        }

        // check network connection
        if (Utils.isNetworkAvailable(getContext())) {

            // A version string containing "beta" switches to the development catalogue options. In
            // both branches a query is made only while the matching downloaded flag is false. When
            // the zip already exists, no query is sent, and the lock-state reply offers the
            // transfer through checkTransferStart instead. The else-if order matters: a NoBond
            // lock that is not flagged Plus matches the classic branch first.
            if (StartApplication.getAppVersion().contains("beta")) {
                // check if this is an beta version
                if (isKeyFob && !StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {

                    // check if this is a CH or DE key fob
                    if (StartApplication.getKeyFob().isKeyFobCH()) {
                        // get firmware version from ilockit beta vercion CH key fob plus object from server
                        useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.BETA_KEY_FOB_PLUS_CH);
                    } else {
                        // get firmware version from ilockit beta version DE key fob plus object from server
                        useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.BETA_KEY_FOB_PLUS_DE);
                    }
                } else if (!isKeyFob && !StartApplication.getLock().isNoBond() && StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit beta vercion plus object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.BETA_PLUS);
                } else if (!isKeyFob && !StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit beta vercion classic object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.BETA_CLASSIC);
                } else if (!isKeyFob && StartApplication.getLock().isNoBond() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit beta vercion no bond object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.BETA_NO_BOND);
                }

            } else {
                // check if this is a key fob
                if (isKeyFob && !StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {

                    // check if this is a CH or DE key fob
                    if (StartApplication.getKeyFob().isKeyFobCH()) {
                        // get firmware version from ilockit CH key fob plus object from server
                        useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.KEY_FOB_PLUS_CH);
                    } else {
                        // get firmware version from ilockit DE key fob plus object from server
                        useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.KEY_FOB_PLUS_DE);
                    }
                } else if (!isKeyFob && !StartApplication.getLock().isNoBond() && StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit plus object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.PLUS);
                } else if (!isKeyFob && !StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit classic object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.CLASSIC);
                } else if (!isKeyFob && StartApplication.getLock().isNoBond() && !StartApplication.getLock().isGPS() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit no bond object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.NO_BOND);
                } else if (!isKeyFob && StartApplication.getLock().isNoBond() && StartApplication.getLock().isGPS() && !StartApplication.getLock().isFirmwareDownloaded()) {
                    // get firmware version from ilockit gps object from server
                    useCaseFirmwareVersions.getFirmwareVersion(FirmwareVersionOptions.GPS);
                }
            }

        } else {
            // show no internet connection layout
            showNoInternetConnectionLayout();
        }

        // register listener for dfu
        DfuServiceListenerHelper.registerProgressListener(getContext(), mDfuProgressListener);

    }

    private void showNoInternetConnectionLayout() {
        firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.NO_INTERNET_VIEW);
    }

    /**
     * Reached from the lock-state replies when a zip is already on disk. It offers the transfer
     * only before a DFU has started, and only when prepareLock passes.
     */
    private void checkTransferStart() {
        Log.d(LOG_TAG, "checkTransferStart: ");
        // init check if firmware update finished
        if (!isFirmewareUpdateStarted) {
            // is prepared
            if (prepareLock()) {
                // show firmware already downloaded layout
                firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.FIRMWARE_ALREADY_DOWNLOADED_VIEW);
            }
        }
    }

    /**
     * Gate for starting an update, which also shows the reason when it fails. A connected key fob
     * session always passes. A lock also needs lockState true and batteryLevel of at least 40; for
     * example, battery 35 with the lock ready shows LOCK_NOT_PREPARED. When disconnected, only the
     * lock case shows the no-connection layout.
     */
    private boolean prepareLock() {
        if (StartApplication.getDevice().is(BleDeviceState.CONNECTED)) {

            if (isKeyFob) {
                return true;
            }

            if (lockState && batteryLevel >= 40) {
                return true;
            } else {
                // show lock not prepared layout
                firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.LOCK_NOT_PREPARED_VIEW);
                return false;
            }

        } else {

            if (isKeyFob) {
                return false;
            }

            // show no connection to i lock it layout
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.NO_CONNECTION_TO_I_LOCK_IT_VIEW);
            return false;
        }
    }

    /**
     * DFU and network callbacks can arrive after the fragment is detached, so the error layout is
     * shown only while it is attached.
     */
    private void showErrorLayout() {
        if (getActivity() != null && isAdded()) {
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.SOME_ERROR_VIEW);
        }
    }

    /**
     * Fetches downloadLink as bytes through the Volley queue. The success callback writes the
     * bytes to a private file named after the option and sets the matching downloaded flag. A null
     * response shows nothing.
     */
    private void downloadFirmware(final FirmwareVersionOptions firmwareVersionOptions) {

        Log.d(LOG_TAG, "downloadFirmware: " + downloadLink);

        // show starting download firmware layout
        firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.STARTING_DOWNLOAD_FIRMWARE_VIEW);
        // volley class for downloading firmware
        DownloadHelper downloadHelper = new DownloadHelper(Request.Method.GET, downloadLink, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the download error layout and leaves the downloaded
                // flags untouched.
                error.printStackTrace();
                // show download error layout
                firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.DOWNLOAD_ERROR_VIEW);
            }
        }, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if (response != null) {
                    String fileName = null;
                    try {
                        switch (firmwareVersionOptions) {
                            case CLASSIC:
                                // set the file name for classic lock
                                fileName = "i_lock_it_fw.zip";
                                // set isFirmwareDownload flag to true for classic lock
                                StartApplication.getLock().setFirmwareDownloaded(true);
                                break;
                            case PLUS:
                                // set the file name for plus lock
                                fileName = "i_lock_it_fw_plus.zip";
                                // set isFirmwareDownload flag to true for plus lock
                                StartApplication.getLock().setFirmwareDownloaded(true);
                                break;
                            case NO_BOND:
                                // set the file name for no bond lock
                                fileName = "i_lock_it_no_bond.zip";
                                // set isFirmwareDownload flag to true for no bond lock
                                StartApplication.getLock().setFirmwareDownloaded(true);
                                break;
                            // The bootloader file is written first. Then a second download, for
                            // the Plus firmware, is queued from jsonObject's URL, and that
                            // download writes i_lock_it_fw_plus.zip when its own response arrives.
                            // So both zips exist before startFirmwareUpdate(BOOTLOADER) and the
                            // PLUS start that follows it.
                            case BOOTLOADER:
                                // set the file name for bootloader firmware file
                                fileName = "bootloader.zip";

                                // Beta builds take the "download_url_non_bond" field and release
                                // builds take "download_url" from the same stored entry.
                                if (StartApplication.getAppVersion().contains("beta")) {
                                    // get download link from server
                                    downloadLink = jsonObject.getString("download_url_non_bond");
                                } else {
                                    // get download link from server
                                    downloadLink = jsonObject.getString("download_url");
                                }

                                // start download for firmware after bootloader update
                                downloadFirmware(FirmwareVersionOptions.PLUS);
                                break;
                            case KEY_FOB_PLUS_DE:
                                fileName = "key_fob_fw.zip";
                                StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(true);
                                break;
                            case KEY_FOB_PLUS_CH:
                                fileName = "key_fob_fw_ch.zip";
                                StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(true);
                                break;
                            // Options without a case here leave fileName null.
                            // onDownloadFirmwareClicked only passes the options listed above.
                            default:
                                break;
                        }

                        // convert file as outputstream, closed also when the write fails
                        try (FileOutputStream outputStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE)) {
                            // write response into outputstream
                            outputStream.write(response);
                        }

                        // The write succeeded, so the file, the flag and, for locks, the version
                        // below are all in place before the success layout.
                        Log.i(LOG_TAG, "onResponse: Download complete & file write " + fileName);
                        // the lock's version is kept with its file, for whichever dialog starts the update
                        if (!isKeyFob) {
                            // onDfuCompleted reads this back to record the new lock version. Key
                            // fob versions are not stored here.
                            SharedPreferencesManager.getInstance().save("DOWNLOADED_FIRMWARE_VERSION", newFirmwareVersion);
                        }

                        // show download success layout
                        firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.DOWNLOAD_SUCCESS_VIEW);

                    } catch (Exception e) {
                        // show download error layout
                        firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.DOWNLOAD_ERROR_VIEW);
                        // Any failure while naming, swapping links or writing, including a JSON
                        // error in the BOOTLOADER branch, shows the download error layout.
                        e.printStackTrace();
                    }
                }
            }

        }, null);

        // add request to requestQueue
        VolleyRequestQueue.getInstance(StartApplication.getAppContext()).addToRequestQueue(downloadHelper);

    }

    /**
     * Shows the out-of-date layout with the changelog in German when the default locale language
     * is "de", and in English otherwise. It then stores the entry's download URL and parsed
     * version for the download and completion steps. Beta entries pass a null changelog, so the
     * text is left as it was.
     */
    private void firmwareIsOutOfDate(JSONObject firmwareObj, JSONObject changelogObj, boolean isKeyFob) {

        Log.i(LOG_TAG, "onResponse: FIRMWARE IS OUT OF DATE");

        try {
            if (getActivity() != null && isAdded() && changelogObj != null) {
                if (Locale.getDefault().getLanguage().equals("de")) {
                    firmwareUpdateViewMvc.setText(getString(R.string.firmware_need_download) + "\n" + getString(R.string.changes) + "\n" + changelogObj.getString("ger"));
                } else {
                    firmwareUpdateViewMvc.setText(getString(R.string.firmware_need_download) + "\n" + getString(R.string.changes) + "\n" + changelogObj.getString("eng"));
                }
            }
            // show firmware is out of date layout
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.FIRMWARE_OUT_OF_DATE_VIEW);
            // get downlaod link
            downloadLink = firmwareObj.getString("download_url");
            newFirmwareVersion = Integer.parseInt(firmwareObj.getString("firmware_version"));

            Log.d("RESPONSE", firmwareObj.getString("firmware_version"));

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            // show some error layout
            showErrorLayout();
        }
    }

    /**
     * The layout depends on the key fob setup flag: BOOTLOADER_VIEW when set, the plain
     * out-of-date view otherwise. In both cases downloadLink points at the bootloader zip.
     */
    private void updateBootloader(JSONObject jsonObjectArg) {

        Log.d(LOG_TAG, "updateBootloader: ");

        if (StartApplication.getKeyFob().isKeyFobSetUp()) {
            // show firmware update bootloader layout
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.BOOTLOADER_VIEW);
        } else {
            // show lock need firmware update layout
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.FIRMWARE_OUT_OF_DATE_VIEW);
        }

        try {
            // The flag is raised before the link is read, so the download and start buttons take
            // the bootloader branch even if the read below fails.
            isBootloaderUpdate = true;
            // get bootloader download link
            downloadLink = jsonObjectArg.getString("download_url_bootloader");
            newFirmwareVersion = Integer.parseInt(jsonObjectArg.getString("firmware_version"));
            Log.d(LOG_TAG, "onResponse: " + downloadLink);
        } catch (JSONException e) {
            e.printStackTrace();
            // show some error layout
            showErrorLayout();
        }

    }

    private void showFirmwareUpToDateLayout() {
        Log.i(LOG_TAG, "onResponse: FIRMWARE IS UP TO DATE");
        // show firmware is up to date layout
        firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.FIRMWARE_UP_TO_DATE_VIEW);
    }

    /**
     * Builds and starts the DFU for the chosen option. Classic, Plus and bootloader flash the
     * connected lock by its MAC address and keep the bond. NoBond only asks the lock to enter DFU
     * mode and continues in onNotifyUserInputOutput. The key fob options flash the key fob without
     * keeping the bond.
     */
    final void startFirmwareUpdate(FirmwareVersionOptions firmwareVersionOptions) {

        // if this is a key fob disconnect the current device
        if (isKeyFob) {
            // The key fob is flashed through its own connection, so the lock connection is dropped
            // first.
            StartApplication.getDevice().disconnect();
        }

        // show start firmware update layout
        firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.START_FIRMWARE_UPDATE_VIEW);

        switch (firmwareVersionOptions) {
            case CLASSIC:
                // get the classic firmware zip
                mFile = new File(context.getFilesDir(), "i_lock_it_fw.zip");
                // init the dfu service initiator
                initiator = new DfuServiceInitiator(StartApplication.getDevice().getMacAddress()).setKeepBond(true);
                initiator.setZip(mFile.getAbsolutePath());
                // set packet receipt notification value
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                // start dfu
                initiator.start(context, DfuService.class);
                break;
            case PLUS:
                // get the plus firmware zip
                mFile = new File(context.getFilesDir(), "i_lock_it_fw_plus.zip");
                // init the dfu service initiator
                initiator = new DfuServiceInitiator(StartApplication.getDevice().getMacAddress()).setKeepBond(true);
                initiator.setZip(mFile.getAbsolutePath());
                // set packet receipt notification value
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                // start dfu
                initiator.start(context, DfuService.class);
                break;
            // Nothing is flashed here. The 10 second timeout, the NoBond DFU flag and the
            // RESPONSE_START_DFU write set up the exchange in which the lock answers with a
            // DFU_CHALLENGE notification.
            case NO_BOND:
                // init timer task
                handlerTimeout = new Handler();
                runTimeout = new Runnable() {
                    @Override
                    public void run() {
                        showErrorLayout();
                    }
                };
                // start timeout runnable
                handlerTimeout.postDelayed(runTimeout, 10000);
                // get firmware zip no bond
                mFile = new File(context.getFilesDir(), "i_lock_it_no_bond.zip");
                // set dfu process flag in NoBond Manager
                noBondManager.setDfuProcess(true);
                // enter dfu mode
                leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                        noBondManager.response(
                                Utils.concat(
                                        Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                                        new byte[]{18}),
                                Commands.RESPONSE_START_DFU));
                break;
            case BOOTLOADER:

                // get firmware zip bootloader
                mFile = new File(context.getFilesDir(), "bootloader.zip");
                // init the dfu service initiator
                initiator = new DfuServiceInitiator(StartApplication.getDevice().getMacAddress()).setKeepBond(true);
                initiator.setZip(mFile.getAbsolutePath());
                // set packet receipt notification value
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                // start bootloader update
                initiator.start(context, DfuService.class);
                break;
            case KEY_FOB_PLUS_DE:

                // The lock connection is dropped again before the key fob, which was bonded in
                // onKeyFobBonded, is looked up by name in the manager's device list.
                StartApplication.getDevice().disconnect();

                // get zip for key fob
                mFile = new File(context.getFilesDir(), "key_fob_fw.zip");


                // The first device whose native name contains the serial tag wins. It is stored in
                // leKeyFob so that completion and error handling can disconnect it.
                for (BleDevice device : leManager.getDevices_List()) {
                    Log.d(LOG_TAG, "startFirmwareUpdate: " + device.getName_native());
                    if (device.getName_native().contains("KEYFOB-" + serialNum)) {

                        Log.d(LOG_TAG, "startFirmwareUpdate: KEY FOB FOUND START UPDATE!");
                        leKeyFob = device;

                        initiator = new DfuServiceInitiator(device.getMacAddress()).setKeepBond(false);

                        // set packet receipt notification value
                        initiator.setPacketsReceiptNotificationsEnabled(true);
                        initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);

                        break;
                    }
                }

                // The zip and PRN settings are applied to whichever initiator the loop left in
                // place.
                initiator.setZip(mFile.getAbsolutePath());
                // set packet receipt notification value
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);

                // start dfu
                initiator.start(context, DfuService.class);
                break;
            case KEY_FOB_PLUS_CH:

                StartApplication.getDevice().disconnect();

                // get zip for key fob
                mFile = new File(context.getFilesDir(), "key_fob_fw_ch.zip");

                // The same lookup as the DE case, using the CH zip file.
                for (BleDevice device : leManager.getDevices_List()) {
                    Log.d(LOG_TAG, "startFirmwareUpdate: " + device.getName_native());
                    if (device.getName_native().contains("KEYFOB-" + serialNum)) {

                        Log.d(LOG_TAG, "startFirmwareUpdate: KEY FOB FOUND START UPDATE!");
                        leKeyFob = device;

                        initiator = new DfuServiceInitiator(device.getMacAddress()).setKeepBond(false);
                        break;
                    }
                }

                initiator.setZip(mFile.getAbsolutePath());
                // set packet receipt notification value
                initiator.setPacketsReceiptNotificationsEnabled(true);
                initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                // start dfu
                initiator.start(context, DfuService.class);
                break;
        }

        // For NO_BOND the notification channel is created here, before the DFU itself starts in
        // the challenge callback.
        Log.d(LOG_TAG, "startFirmwareUpdate: " + mFile.getAbsolutePath());
        // To run the DFU service in a notification channel, an empty notification channel has to be created before starting the update.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }

    }

    /**
     * Sends the lock's firmware version as a settings attribute for the user. On an auth failure
     * with at most 2 tries, it fetches a fresh session with the stored token and sends the same
     * attributes again once the session arrives. Other errors and successes are ignored.
     */
    final void uploadFirmwareVersion(final Lock lock, final User user) {
        if (lock == null) {
            throw new NullPointerException("Lock cannot be null!");
        }
        if (user == null) {
            throw new NullPointerException("User cannot be null!");
        }

        final UseCaseSync useCaseSync = new UseCaseSync();

        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("firmwareVersion", lock.getFirmwareVersion());

        UseCaseSync.Listener listener = new UseCaseSync.Listener() {
            @Override
            public void onColorCodeSynchronized() {
                // nothing
            }

            @Override
            public void onNickNameSynchronized() {
                // nothing
            }

            @Override
            public void onSettingsSynchronized() {
                // nothing
            }

            @Override
            public void onError(VolleyError error, int tries) {
                // Example: a first AuthFailureError with tries 1 refreshes and resends. Once tries
                // exceeds 2, nothing more is sent.
                if (error instanceof AuthFailureError && tries <= 2) {
                    final Session session = new Session();
                    session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));

                    session.registerListener(new Session.Listener() {
                        @Override
                        public void newSessionFetched() {
                            useCaseSync.putSettings(lock, user, attributes);
                        }
                    });
                }
            }
        };

        useCaseSync.registerListener(listener);
        useCaseSync.putSettings(lock, user, attributes);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for starting services and the DFU and for the files directory, which are all used
        // after onCreateView.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop removes these listeners. They are restored here so the dialog reacts again after
        // returning from the background.
        firmwareUpdateViewMvc.registerListener(this);
        // back from onStop: listen again, to the lock only until its DFU has taken over
        leManager.registerListener(this);
        if (!isFirmewareUpdateStarted) {
            leDevice.registerListener(this);
        }
        if (noBondManager != null) {
            noBondManager.registerListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The DFU progress listener is removed only here, not in onStop, so progress keeps
        // reaching the dialog while it is stopped.
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
    }

    /**
     * The device listener is already removed once the DFU connects. This removes the rest, and the
     * null checks cover the lazily created NoBond manager.
     */
    @Override
    public void onStop() {
        super.onStop();
        firmwareUpdateViewMvc.unregisterListener(this);
        if (leDevice != null) {
            leDevice.unregisterListener(FirmwareUpdateDialogFragment.this);
        }
        leManager.unregisterListener(FirmwareUpdateDialogFragment.this);
        if (noBondManager != null) {
            noBondManager.unregisterListener(FirmwareUpdateDialogFragment.this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 31 is handled. A grant restarts the whole initial check, while a
            // denial or an empty result only logs.
            case MY_PERMISSION_WRITE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // init firmware update again
                    showInitFirmwareProgress();
                    Log.i(LOG_TAG, "onRequestPermissionsResult: WRITE GEHT KLAR");

                } else {

                    Log.i(LOG_TAG, "onRequestPermissionsResult: WRITE GEHT NICHT KLAR!");
                }
                return;
            }
        }
    }

    /**
     * Receives the DFU library's events for any started DFU and maps each one to a process layout.
     * The completion and error callbacks also reset flags, persist results and release
     * connections.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d(LOG_TAG, "onDeviceConnecting: connecting " + deviceAddress);
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.CONNECTING);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.d(LOG_TAG, "onDeviceConnected: connected");
            // show device connected view
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.CONNECTED);
            // stop listening to LE device events in this fragment
            leDevice.unregisterListener(FirmwareUpdateDialogFragment.this);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // From now on checkTransferStart no longer offers the transfer, and onResume no longer
            // re-registers the device listener.
            isFirmewareUpdateStarted = true;

            // show text dfu process starting
            if (isBootloaderUpdate) {
                firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTING_PART_ONE);
            } else if (isSecondPartStarted) {
                firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTING_PART_TWO);
            } else {
                firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTING);
            }

            Log.i(LOG_TAG, "onDfuProcessStarting: starting");

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            // show text dfu process started
            Log.d(LOG_TAG, "onDfuProcessStarted: ");
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.STARTED);

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ENABLING_DFU_MODE);
            Log.d(LOG_TAG, "onEnablingDfuMode: ");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.PROGRESS_CHANGED);
            // percent is the library's 0 to 100 progress value, shown directly.
            firmwareUpdateViewMvc.setProgress(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.FIRMWARE_VALIDATING);
            Log.d(LOG_TAG, "onFirmwareValidating: ");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.DEVICE_DISCONNECTING);
            Log.d(LOG_TAG, "onDeviceDisconnecting: ");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d(LOG_TAG, "onDeviceDisconnected: ");
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.DEVICE_DISCONNECTED);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {


            // A finished bootloader flash is not the end. The second-part flag is set and, 10
            // seconds later, the Plus zip downloaded earlier is flashed, which ends in the lock
            // branch below.
            if (isBootloaderUpdate) {
                Log.d(LOG_TAG, "onDfuCompleted: " + "BOOTLOADER UPDATED");
                // if bootloader is updated continue with updating firmware
                StartApplication.getLock().setFirmwareDownloaded(false);
                isBootloaderUpdate = false;
                isSecondPartStarted = true;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // start the firmware update after 10 seconds
                        startFirmwareUpdate(FirmwareVersionOptions.PLUS);
                    }
                }, 10000);
            } else if (!isKeyFob) {
                // stop scanning bevor uishutting manager down
                leManager.getSweetBlueManager().setListener_Discovery(null);

                // show text update completed
                firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.COMPLETED);

                // shutdown manager after firmware update completed
                leManager.shutdown();
                // aktualisiere firmware die update angebote in sharedprefs
                // set flag firmware update durchgeführt auf true

                StartApplication.getLock().setFirmwareDownloaded(false);
                SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", true);
                // update the new firmware version in the db: the one downloaded with the file
                int downloadedVersion = SharedPreferencesManager.getInstance().load("DOWNLOADED_FIRMWARE_VERSION", 0);
                if (downloadedVersion > 0) {
                    StartApplication.getLock().setFirmwareVersion(downloadedVersion);
                }
                new DbUpdateLock().execute(StartApplication.getLock());
                if (StartApplication.getLock().isGPS()) {
                    uploadFirmwareVersion(StartApplication.getLock(), StartApplication.getCurrentUser());
                }
            } else {

                // show completed dfu layout
                firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.COMPLETED);
                // Set key fob firmware downloaded flag in App class to false
                StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(false);
                // Update Key Fob firmware version in db
                new DbUpdateKeyFob().execute(StartApplication.getKeyFob());
                // close gatt afer firmware update completed on key fob
                leKeyFob.disconnect();
                leKeyFob.clearAllData();
            }

        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.i(LOG_TAG, "onDfuAborted: ");
            // show text dfu process abort
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ABORTED);
        }

        // For a key fob, the flag is reset and the key fob is disconnected, unbonded and cleared.
        // For a lock, the update is marked finished and the downloaded flag cleared. NoBond
        // cleanup follows, the service is restarted and the error layout is shown.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.i(LOG_TAG, "onError: " + message + " error code: " + error + " error type" + errorType);

            if (isKeyFob) {
                // Set key fob firmware downloaded flag in App class to false
                StartApplication.getKeyFob().setKeyFobFirmwareDownloaded(false);
                leKeyFob.disconnect();
                leKeyFob.unbond();
                leKeyFob.clearAllData();
            } else {
                // Set firmware update finiched flag
                SharedPreferencesManager.getInstance().save("IS_FIRMWARE_UPDATE_FINISCHED", true);
                // Set lock fimware downloaded flag in App class to false
                StartApplication.getLock().setFirmwareDownloaded(false);
            }

            // Stops what the NoBond start left running: the timeout, the DFU target discovery and
            // the manager's DFU flag. A no-op discovery listener is installed, so further scan
            // results are dropped.
            if (StartApplication.getLock().isNoBond()) {
                // remove handler (set only by the lock's own update, not by a key fob's)
                if (handlerTimeout != null) {
                    handlerTimeout.removeCallbacks(runTimeout);
                }
                // remove lock firmware downloaded flag from class
                StartApplication.getLock().setFirmwareDownloaded(false);

                if (dfuTarg != null) {
                    // stop discovery for dfu target
                    dfuTarg.undiscover();
                }
                // Set dfu process flag in no bond manager class to false
                noBondManager.setDfuProcess(false);
                // stop discovery scanning for dfu target
                leManager.getSweetBlueManager().setListener_Discovery(event -> {
                    // nothing
                });
            }

            // reinit LEService
            reInitService();

            // show text dfu process error
            firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ERROR);
        }

    };

    private void hideProgressImage() {
        firmwareUpdateViewMvc.hideProgress();
    }

    /**
     * setCancelable(false) blocks back and outside taps, so this button is the way out of the
     * dialog.
     */
    @Override
    public void onCloseClicked() {
        // dismiss dialog fragment
        getDialog().dismiss();
    }

    /**
     * Picks the file to download in order: the key fob variant, then the pending bootloader, then
     * Plus without NoBond, then NoBond, and classic otherwise. For example, a NoBond GPS lock
     * downloads its gps entry's URL into the no bond file name.
     */
    @Override
    public void onDownloadFirmwareClicked() {
        if (isKeyFob) {
            if (isKeyFobCH) {
                // start download
                downloadFirmware(FirmwareVersionOptions.KEY_FOB_PLUS_CH);
            } else {
                // start download
                downloadFirmware(FirmwareVersionOptions.KEY_FOB_PLUS_DE);
            }
        } else {
            if (isBootloaderUpdate) {
                downloadFirmware(FirmwareVersionOptions.BOOTLOADER);
            } else if (StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isNoBond()) {
                downloadFirmware(FirmwareVersionOptions.PLUS);
            } else if (StartApplication.getLock().isNoBond()) {
                downloadFirmware(FirmwareVersionOptions.NO_BOND);
            } else {
                downloadFirmware(FirmwareVersionOptions.CLASSIC);
            }
        }
    }

    /**
     * After prepareLock passes, locks start their DFU directly. For a key fob, the lock is first
     * sent command byte 15, through NoBond or the OTHERS characteristic. The acknowledgement of
     * that command, in onSuccess or onNotifyStatus, starts the key fob scan. Discovery, connect
     * and bond then lead to startFirmwareUpdate.
     */
    @Override
    public void onStartFirmwareUpdateClicked() {
        if (prepareLock()) {

            if (isBootloaderUpdate) {
                startFirmwareUpdate(FirmwareVersionOptions.BOOTLOADER);
            } else if (!isKeyFob) {
                if (StartApplication.getLock().isILockITPlus() && !StartApplication.getLock().isNoBond()) {
                    startFirmwareUpdate(FirmwareVersionOptions.PLUS);
                } else if (StartApplication.getLock().isNoBond()) {
                    startFirmwareUpdate(FirmwareVersionOptions.NO_BOND);
                } else {
                    startFirmwareUpdate(FirmwareVersionOptions.CLASSIC);
                }
            } else {
                if (StartApplication.getLock().isNoBond()) {
                    leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                            noBondManager.response(
                                    Utils.concat(
                                            Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                                            new byte[]{18}),
                                    Commands.RESPONSE_DEVICE_SETTINGS, new byte[]{15}));
                } else {
                    leDevice.write(Constants.SERVICE, Constants.OTHERS, new byte[]{15});
                }
            }
        }
    }

    @Override
    public void onRestartAppClicked() {
        // restart the whole application
        UtilsNavigator.restartApplication(getActivity());
    }


    /**
     * Each case reads one catalogue entry, under "ilockit" or "ilockit_dev", and parses its string
     * "firmware_version". An equal or newer device version counts as up to date. For example, a
     * lock at 28 against a catalogue value of 31 is shown as out of date with that entry's link.
     */
    @Override
    public void onFirmwareVersionFetched(JSONObject response, FirmwareVersionOptions firmwareVersionOptions) {

        switch (firmwareVersionOptions) {
            case CLASSIC:
                try {
                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("classic").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("classic"), response.getJSONObject("ilockit").getJSONObject("classic").getJSONObject("changelog"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            // Release Plus locks with an older version always take the bootloader path with the
            // "plus_nobond" entry. The entry is also kept in jsonObject for the firmware link
            // after the bootloader.
            case PLUS:
                try {
                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("plus_nobond").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        jsonObject = response.getJSONObject("ilockit").getJSONObject("plus_nobond");
                        updateBootloader(response.getJSONObject("ilockit").getJSONObject("plus_nobond"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case NO_BOND:
                try {
                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("plus_nobond").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("plus_nobond"), response.getJSONObject("ilockit").getJSONObject("plus_nobond").getJSONObject("changelog"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case KEY_FOB_PLUS_DE:
                try {
                    int firmwareVersionDE = Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1").getString("firmware_version"));
                    // The key fob version comes from the arguments, not from the lock, and the DE
                    // variant is stored under "version_1".
                    if (firmwareVersion >= firmwareVersionDE) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case KEY_FOB_PLUS_CH:
                try {
                    // The CH variant is stored under "version_2".
                    int firmwareVersionCH = Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2").getString("firmware_version"));
                    if (firmwareVersion >= firmwareVersionCH) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;

            case GPS:
                try {
                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit").getJSONObject("gps").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit").getJSONObject("gps"), response.getJSONObject("ilockit").getJSONObject("gps").getJSONObject("changelog"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case BETA_PLUS:
                try {
                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("plus").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        // Beta Plus locks below version 30 get the bootloader first. For example,
                        // 29 against 32 goes to updateBootloader, while 30 against 32 downloads
                        // the firmware directly without a changelog.
                        if (StartApplication.getLock().getFirmwareVersion() < 30) {
                            jsonObject = response.getJSONObject("ilockit_dev").getJSONObject("plus");
                            updateBootloader(response.getJSONObject("ilockit_dev").getJSONObject("plus"));
                        } else {
                            firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("plus"), null, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case BETA_NO_BOND:
                try {
                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("plus_nobond").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("plus_nobond"), null, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case BETA_CLASSIC:
                try {

                    int firmwareVersionLock = StartApplication.getLock().getFirmwareVersion();
                    int firmwareVersionServer = Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("classic").getString("firmware_version"));
                    if (firmwareVersionLock >= firmwareVersionServer) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("classic"), null, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case BETA_KEY_FOB_PLUS_DE:
                try {

                    int firmwareVersionDE = Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_1").getString("firmware_version"));

                    if (firmwareVersion >= firmwareVersionDE) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_1"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_1").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
            case BETA_KEY_FOB_PLUS_CH:
                try {
                    int firmwareVersionCH = Integer.parseInt(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_2").getString("firmware_version"));
                    if (firmwareVersion >= firmwareVersionCH) {
                        showFirmwareUpToDateLayout();
                    } else {
                        firmwareIsOutOfDate(response.getJSONObject("ilockit_dev").getJSONObject("key_fob").getJSONObject("version_2"), response.getJSONObject("ilockit").getJSONObject("key_fob").getJSONObject("version_2").getJSONObject("changelog"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout();
                }
                break;
        }
    }

    /**
     * Any catalogue request failure ends on the generic error layout.
     */
    @Override
    public void onFirmwareVersionError(VolleyError error) {
        // show error layout
        showErrorLayout();
    }

    // Read/Write callback for battery and lock
    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {

        // Replies to the plain reads and writes. The battery read stores the byte and hides the
        // progress image. The lock-state read sets lockState and offers the transfer when the zip
        // is already downloaded. A successful OTHERS write is the key fob command's
        // acknowledgement and starts the key fob scan.
        if (readWriteEvent.charUuid() == Uuids.BATTERY_LEVEL) {
            batteryLevel = readWriteEvent.data_byte();
            // hide progress bar for battery level
            hideProgressImage();
        } else if (readWriteEvent.charUuid() == Constants.LOCKSTATE) {
            // Example: a first byte of 0 makes the lock ready. Any other value keeps prepareLock
            // from passing.
            lockState = readWriteEvent.data_byte() == 0;
            // check data for transfer start
            if (!isKeyFob) {
                if (StartApplication.getLock().isFirmwareDownloaded()) {
                    checkTransferStart();
                }
            } else {
                if (StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {
                    checkTransferStart();
                }
            }

        } else if (readWriteEvent.charUuid() == Constants.OTHERS) {
            // Start scanning for keyfob
            if (isKeyFob) {

                // Discovery results come back through onKeyFobDiscovered, and the end of the scan
                // is handled by onManagerStateChanged.
                leManager.scanForKeyFob(new FirmwareUpdateKeyFobDiscoveryListener(this));
            }
        }

    }

    // Discovery callback of the key fob scan (FirmwareUpdateKeyFobDiscoveryListener)
    final void onKeyFobDiscovered(DiscoveryListener.DiscoveryEvent event) {
        // The first discovered device whose name contains the serial tag is kept, and scanning
        // stops at once. Setting leKeyFob first stops onManagerStateChanged from reporting a
        // failed scan. The device is then connected and bonded, and a final connect failure shows
        // the error layout.
        if (event.device().getName_native().contains("KEYFOB-" + serialNum)) {
            Log.d(LOG_TAG, "SCAN FOR KEY FOB: key fob found");
            leKeyFob = event.device();
            leManager.stopAllScanning();

            // connect to the keyfob
            event.device().connect(event1 -> {
                if (event1.wasSuccess()) {
                    event1.device().bond(new FirmwareUpdateBondListener(this));
                } else if (!event1.wasSuccess() && !event1.isRetrying()) {
                    showErrorLayout();
                }
            });
        }
    }

    // Bond callback of the key fob (FirmwareUpdateBondListener)
    final void onKeyFobBonded(BondListener.BondEvent event) {
        // A successful bond starts the key fob DFU for the stored CH or DE variant. A cancelled
        // bond shows the error. Other failed bond events change nothing here.
        if (event.wasSuccess()) {
            // start update for keyfob

            if (StartApplication.getKeyFob().isKeyFobCH()) {
                startFirmwareUpdate(FirmwareVersionOptions.KEY_FOB_PLUS_CH);
            } else {
                startFirmwareUpdate(FirmwareVersionOptions.KEY_FOB_PLUS_DE);
            }
        } else if (event.wasCancelled()) {
            showErrorLayout();
        }
    }

    // Read/Write callback for battery and lock
    @Override
    public void onFailed(ReadWriteListener.Status status) {
        // A disconnected lock gets its own layout. Every other read or write failure shows the
        // generic error.
        Log.e(LOG_TAG, "onFailed: " + status);
        if (status == ReadWriteListener.Status.NOT_CONNECTED) {
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.NO_CONNECTION_TO_I_LOCK_IT_VIEW);
        } else {
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.SOME_ERROR_VIEW);
        }

    }

    // Listener callback for NoBond
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, final byte[] data) {

        // Handles NoBond replies. Battery and lock state mirror the GATT path, except that the
        // progress image is hidden after the lock state. The DFU challenge runs the whole NoBond
        // update handshake.
        switch (commandNumber) {

            case BATTERY_LEVEL:
                batteryLevel = data[0];
                break;

            case LOCK_STATE:

                // Example: a first byte of 11 makes the lock ready, and any other value does not.
                lockState = data[0] == 11;
                if (!isKeyFob) {
                    if (StartApplication.getLock().isFirmwareDownloaded()) {
                        checkTransferStart();
                    }
                } else {
                    if (StartApplication.getKeyFob().isKeyFobFirmwareDownloaded()) {
                        checkTransferStart();
                    }
                }
                hideProgressImage();
                break;

            case DFU_CHALLENGE:

                // handlerTimeout is created only by startFirmwareUpdate(NO_BOND), so this case
                // assumes that start came first. Removing the runnable stops the 10 second error
                // layout.
                Log.d(LOG_TAG, "onNotifyUserInputOutput: DFU CHALLENGE");
                // remove handler
                handlerTimeout.removeCallbacks(runTimeout);
                challenge = data;

                // subscribe for notification
                leDevice.subscribe(Constants.DFU_SERVICE, Constants.DFU_CONTROL_POINT, true, event -> {
                    // todo for challenge control
                    Log.d(LOG_TAG, "DFU CONTROL POINT NOTIFY");
                });

                // write Set channel command
                leDevice.write(Constants.DFU_SERVICE, Constants.DFU_CONTROL_POINT, new byte[]{(byte) 0x01, (byte) 0x04}, new LEDevice.Listener() {

                    @Override
                    public void onSuccess(ReadWriteListener.ReadWriteEvent readWriteEvent) {
                        // After the control point accepts the command, the lock connection is
                        // dropped and a scan looks for the DFU target. The target is the device
                        // whose address contains what UtilsLE.incrementedMacAddress returns for
                        // the lock's address.
                        Log.d(LOG_TAG, "DFU CONTROL POINT WRITE SUCCESS");

                        // disconnect
                        StartApplication.getDevice().disconnect();

                        // start scanning for device
                        leManager.scanForDfuTarget(event -> {
                            // The first matching device is stored in dfuTarg and scanning stops.
                            // The non-null dfuTarg keeps onManagerStateChanged from reporting the
                            // target as not found.
                            if (event.device().getMacAddress().contains(UtilsLE.incrementedMacAddress(StartApplication.getDevice().getMacAddress()))) {

                                Log.d(LOG_TAG, "DFU TARGET FOUND!");
                                dfuTarg = event.device();
                                leManager.stopAllScanning();

                                // connect to dfu target
                                event.device().connect(event1 -> {

                                    if (event1.wasSuccess()) {
                                        // send challenge response
                                        LEWriter leWriter = new LEWriter();
                                        // for notification
                                        LeNotify leNotify = new LeNotify();

                                        // The challenge response is built from the decoded auth
                                        // id, the challenge bytes, the hardware id converted from
                                        // hex, and the manager's IV and long-term key. The reply
                                        // arrives on the general I/O notification subscribed
                                        // below.
                                        event1.device().write(leWriter.getWriter(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                                                noBondManager.generateChallengeResponseCommand(
                                                        Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT),
                                                        data,
                                                        Utils.hexStringToByteArray(StartApplication.getLock().getHardwareId()),
                                                        noBondManager.getIv(),
                                                        noBondManager.getLongTermKey())));

                                        // subscribe for general i/o
                                        event1.device().enableNotify(leNotify.getNotifier(Constants.AUTH_SERVICE, Constants.GENERAL_INPUT_OUTPUT).setNotificationListener(event2 -> {

                                            // Only native notifications whose first byte is 14
                                            // count as the reply, and the third byte is its
                                            // result. Result 0 starts the DFU against the target's
                                            // address with the no bond zip. Any other value shows
                                            // the error and writes 0x06 to stop DFU.
                                            if (event2.wasSuccess() && event2.type().isNativeNotification() && (event2.data()[0] == (byte) 14)) {
                                                if (event2.data()[2] == (byte) 0) {
                                                    Log.d(LOG_TAG, "onSuccess: DFU CHALLENGE RESPONSE SUCCESS");
                                                    // start dfu upload
                                                    initiator = new DfuServiceInitiator(event1.device().getMacAddress());
                                                    initiator.setZip(mFile.getAbsolutePath());

                                                    // set packet receipt notification value
                                                    initiator.setPacketsReceiptNotificationsEnabled(true);
                                                    initiator.setPacketsReceiptNotificationsValue(PRN_VALUE);
                                                    // start dfu
                                                    initiator.start(context, DfuService.class);
                                                } else {
                                                    // show error layout
                                                    Log.e(LOG_TAG, "onFailed: DFU CHALLENGE RESPONSE FAILED ");
                                                    // remove the discovery listener
                                                    leManager.getSweetBlueManager().setListener_Discovery(null);
                                                    // show some error layout for challenge response
                                                    firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.SOME_ERROR_VIEW);
                                                    // stop dfu proxcess
                                                    event1.device().write(leWriter.getWriter(Constants.DFU_SERVICE, Constants.DFU_CONTROL_POINT, new byte[]{(byte) 0x06}));
                                                }
                                            }

                                        }));

                                    } else {

                                        // Only a final connect failure, not one that is being
                                        // retried, shows DFU_TARGET_NOT_FOUND. It also ends the
                                        // manager's DFU flag, silences discovery and restarts
                                        // LEService.
                                        if (!event1.isRetrying()) {
                                            // show no device found / dfu target can not be discovered  view
                                            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.DFU_TARGET_NOT_FOUND_VIEW);
                                            // Set dfu process flag in no bond manager class to false
                                            noBondManager.setDfuProcess(false);
                                            // stop discovery scanning for dfu target
                                            leManager.getSweetBlueManager().setListener_Discovery(event2 -> {
                                                // nothing
                                            });
                                            // reinit LEService
                                            reInitService();
                                        }
                                    }
                                });

                            }
                        });
                    }

                    @Override
                    public void onFailed(ReadWriteListener.Status status) {
                        // The set-channel write failed, so the handshake stops here with the DFU
                        // error label.
                        Log.e(LOG_TAG, "DFU CONTROL POINT WRITE FAILED " + status.toString());
                        // show text dfu process error
                        firmwareUpdateViewMvc.showDfuProcssLayout(DfuProcesses.ERROR);
                    }
                });

                break;
            default:
                break;
        }

    }

    /**
     * Runs on every exit from the scanning state, so the checks below decide whether it means
     * failure. For a NoBond lock with no stored dfuTarg, the target is reported not found and the
     * manager gets its discovery and state listeners from the fixed INSTANCE objects. For a key
     * fob with no stored leKeyFob, the generic error is shown. Both branches restart LEService.
     */
    @Override
    public void onManagerStateChanged(ManagerStateListener.StateEvent stateEvent) {
        // handle the end of scanning when no target was found (NoBond locks scan for their dfu target)
        if (!isKeyFob && StartApplication.getLock().isNoBond() && stateEvent.didExit(BleManagerState.SCANNING) && dfuTarg == null) {
            // show no device found / dfu target can not be discovered  view
            firmwareUpdateViewMvc.showLayout(FirmwareUpdateLayoutViews.DFU_TARGET_NOT_FOUND_VIEW);
            // Set dfu process flag in no bond manager class to false
            noBondManager.setDfuProcess(false);
            // stop discovery scanning for dfu target
            leManager.getSweetBlueManager().setListener_Discovery(FirmwareUpdateStateChangedDiscoveryListener.INSTANCE);
            leManager.getSweetBlueManager().setListener_State(FirmwareUpdateStateChangedListener.INSTANCE);
            // reinit LEService
            reInitService();
        } else if (isKeyFob && stateEvent.didExit(BleManagerState.SCANNING) && leKeyFob == null) {
            // show error layout
            showErrorLayout();
            // stop discovery scanning for key fob
            leManager.getSweetBlueManager().setListener_Discovery(FirmwareUpdateManagerDiscoveryListener.INSTANCE);
            leManager.getSweetBlueManager().setListener_State(FirmwareUpdateStateListener.INSTANCE);
            // reinit LEService
            reInitService();
        }
    }

    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumber, byte[] data) {
        // nothing
    }

    /**
     * Any WRITE_SUCCESS status while in key fob mode starts a scan, because NoBond locks
     * acknowledge the key fob command this way rather than through onSuccess.
     */
    @Override
    public void onNotifyStatus(NoBondStatus noBondStatus) {
        // The NoBond lock took the key fob update command: start scanning for the key fob, as after the OTHERS write
        if (isKeyFob && noBondStatus == NoBondStatus.WRITE_SUCCESS) {
            leManager.scanForKeyFob(new FirmwareUpdateKeyFobDiscoveryListener(this));
        }
    }
}
