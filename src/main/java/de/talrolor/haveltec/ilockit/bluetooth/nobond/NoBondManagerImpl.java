package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.idevicesinc.sweetblue.NotificationListener;

import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Notifications;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.SoundSettings;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

/**
 * The app's side of the no-bond protocol. The app writes every frame to AUTH_SERVICE /
 * USER_INPUT_OUTPUT; the lock answers with notifications on USER_INPUT_OUTPUT (encrypted) and
 * GENERAL_INPUT_OUTPUT (plain). Keys are 32 bytes, IVs and nonces 16. The serial number is the
 * lock's MAC address as 6 bytes. The auth id is one byte, the lock's peer slot 1-8, kept Base64 in
 * Lock.authId. AES is CipherAES256, hashes SHA256, the CRC CRC_CITT stored low byte first.
 *
 * App to lock: [authId, type] + body
 *   0x10 pairing request          (authId 0) nonceApp
 *   0x11 id confirmation          iv + AES(STK, iv, authId + serial)
 *   0x13 long-term key confirm    AES(LTK, iv, tauL)
 *   0x14 challenge request        iv + AES(LTK, iv, nonceApp)
 *   0x15 auth token               SHA-256(authenticator + nonceApp)
 *   0x16 DFU challenge response   AES(LTK, iv, SHA-256(challenge + hardwareId)), to the DFU target
 *   0x17 authenticator            SHA-256(tauL + nonceApp + nonceLock) (no sequence uses it)
 *   0x12 command                  AES(LTK, iv, [command, n, payload(n), crcLo, crcHi])
 * Lock to app on GENERAL_INPUT_OUTPUT: [message, n, status, payload(n - 1)]; status is a
 * NoBondStatus ordinal, 0 (WRITE_SUCCESS) when all is well:
 *   0x01 pairing answer           authId, gps 0/1, nonceLock, tauL
 *   0x02 authenticator            SHA-256(LTK + nonceApp + serial)
 *   0x0E DFU target answer, 0x0F error: status only
 * Lock to app on USER_INPUT_OUTPUT: [authId, 0x12] + AES(LTK, iv, [kind, n, payload(n), crcLo, crcHi]);
 * kind 0x00 is a status (payload: NoBondStatus ordinal), any other kind the command of a request
 * (payload: its data). STK = SHA-256(tauL), LTK = SHA-256(STK + nonceApp + nonceLock).
 *
 * Pairing (no key yet, or isReauthenticated; the lock pairs only in pairing mode): 0x10 -> 0x01,
 * 0x11 -> 0x02, 0x13 -> status BONDING_COMPLETED. Authentication: 0x14 -> 0x02, 0x15 -> status
 * AUTHENTICATION_SUCCESSFUL. The IV is the app's, one per lock (pref IV_<lock name>); the lock takes
 * it from 0x11 and 0x14. An answer missing for 5 s gives ERROR_TIMEOUT.
 * Lock configuration (REQUEST_LOCK_CONFIG): firmware, hardware, plus firmware, battery, lock state
 * (10 closed, 11 open), alarm, alarm config, auto mode, open and close distance (lock's scale),
 * sound mode, do-not-disturb, personal code (3), share code (3), hardware id (the rest).
 */
public class NoBondManagerImpl extends BaseObservable<NoBondManager.Listener> implements NoBondManager {

    private static final String LOG_TAG = NoBondManagerImpl.class.getName();

    private static final byte PAIRING_REQUEST = 0x10;
    private static final byte ID_CONFIRMATION = 0x11;
    private static final byte COMMAND = 0x12;
    private static final byte LONG_TERM_KEY_CONFIRMATION = 0x13;
    private static final byte CHALLENGE_REQUEST = 0x14;
    private static final byte AUTH_TOKEN = 0x15;
    private static final byte DFU_CHALLENGE_RESPONSE = 0x16;
    private static final byte AUTHENTICATOR = 0x17;
    private static final byte PAIRING_ANSWER = 0x01;
    private static final byte AUTHENTICATOR_ANSWER = 0x02;
    private static final byte STATUS = 0x00;
    private static final byte DO_NOT_DISTURB_ON = 0x0B;
    private static final byte DO_NOT_DISTURB_OFF = 0x0C;
    private static final long ANSWER_TIMEOUT = 5000;

    private static NoBondManagerImpl instance = null;

    public boolean isReauthenticated = false;

    private final SecureRandom random = new SecureRandom();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::onTimeout;
    private int pendingAnswers = 0;

    private LEDevice leDevice;
    private String serialNumber;
    private String lockName;
    private boolean authenticated = false;
    private boolean dfuProcess = false;
    /** The handshake step waiting for the lock; null when none runs. */
    private NoBondStates state;
    private boolean gps;
    private byte authId;
    private byte[] iv;
    private byte[] longTermKey;
    private byte[] shortTermKey;
    private byte[] appNonce;
    private byte[] lockNonce;
    private byte[] tauL;

    private NoBondManagerImpl() {
    }

    public static NoBondManagerImpl getInstance() {
        if (instance == null) {
            instance = new NoBondManagerImpl();
        }
        return instance;
    }

    /**
     * serialNumber is the lock's MAC address, lockName its name (the setup passes the advertised
     * one). A handshake that is already running keeps its keys.
     */
    @Override
    public void init(LEDevice device, String serialNumber, String lockName) {
        this.leDevice = device;
        this.serialNumber = serialNumber;
        this.lockName = lockName;
        StartApplication.getLock().setNoBond(true);
        if (state == null) {
            longTermKey = device.getLongTermKey();
            iv = null;
        }
    }

    @Override
    public void activateDoNotDisturbMode() {
        writeDeviceSettings(DO_NOT_DISTURB_ON);
        leDevice.updateLock(true);
    }

    @Override
    public void deactivateDoNotDisturbMode() {
        writeDeviceSettings(DO_NOT_DISTURB_OFF);
        leDevice.updateLock(false);
    }

    private void writeDeviceSettings(byte setting) {
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
                response(new byte[]{authId, COMMAND}, Commands.RESPONSE_DEVICE_SETTINGS, new byte[]{setting}));
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Called with false when the link drops, which also ends a running handshake.
     */
    @Override
    public void setAuthentication(boolean authentication) {
        authenticated = authentication;
        if (!authentication) {
            state = null;
        }
    }

    /**
     * Enables the lock's notifications and starts the pairing (no key yet, or a re-authentication)
     * or the authentication with the stored key. A second call on the same connection leaves the
     * running handshake alone.
     */
    @Override
    public void subscribeServiceChannels() {
        if (leDevice == null) {
            init(LEDeviceImpl.getInstance(), StartApplication.getDevice().getMacAddress(), StartApplication.getLock().getName());
        }
        leDevice.subscribeForNoBondServices(Constants.AUTH_SERVICE,
                new UUID[]{Constants.USER_INPUT_OUTPUT, Constants.GENERAL_INPUT_OUTPUT}, true, this::onNotification);
        if (state != null && !isReauthenticated) {
            return;
        }
        authenticated = false;
        appNonce = generateAppNonce();
        if (isReauthenticated || longTermKey == null) {
            state = NoBondStates.SERIALNUMBER;
            if (!isReauthenticated && leDevice.getSetUpConnectListener() != null) {
                leDevice.getSetUpConnectListener().onStateUpdateReceived(StartApplication.getAppContext().getString(R.string.nobond_pairing));
            }
            send(Utils.concat(new byte[]{0, PAIRING_REQUEST}, appNonce));
        } else {
            state = NoBondStates.ENCRYPTED_CHALLENGE_REQUEST;
            authId = Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT)[0];
            send(generateChallengeRequestCommand(longTermKey, new byte[]{authId}, getIv()));
        }
    }

    @Override
    public byte[] getLongTermKey() {
        return longTermKey;
    }

    /**
     * Built on the short-term key of the running pairing; nonce is nonceApp + nonceLock.
     */
    @Override
    public byte[] generateLongTermKey(byte[] nonce) {
        return sha256(Utils.concat(shortTermKey, nonce));
    }

    @Override
    public byte[] generateShortTermKey(byte[] tauL) {
        return sha256(tauL);
    }

    @Override
    public byte[] generateAppNonce() {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * The IV used with this lock: the stored one, or a new one.
     */
    @Override
    public byte[] getIv() {
        if (iv == null) {
            String stored = SharedPreferencesManager.getInstance().load(ivKey(), (String) null);
            iv = stored != null ? Base64.decode(stored, Base64.DEFAULT) : requestIv();
        }
        return iv;
    }

    @Override
    public byte[] generateAuthenticatorCommand(byte[] taul, byte[] nonceApp, byte[] nonceSeniorDevice) {
        return Utils.concat(new byte[]{authId, AUTHENTICATOR}, sha256(Utils.concat(Utils.concat(taul, nonceApp), nonceSeniorDevice)));
    }

    @Override
    public byte[] generateIdConfirmationCommand(byte[] shortTermKey, byte[] iv) {
        byte[] id = Utils.concat(new byte[]{authId}, serialBytes());
        return Utils.concat(Utils.concat(new byte[]{authId, ID_CONFIRMATION}, iv), encrypt(shortTermKey, iv, id));
    }

    @Override
    public byte[] generateAuthToken(byte[] authenticator, byte[] nonce_app) {
        return sha256(Utils.concat(authenticator, nonce_app));
    }

    @Override
    public byte[] generateAuthTokenCommand(byte[] token) {
        return Utils.concat(new byte[]{authId, AUTH_TOKEN}, token);
    }

    @Override
    public byte[] decryptMessage(byte[] iv, byte[] key, byte[] message) {
        try {
            return CipherAES256.decrypt(key, iv, message);
        } catch (Exception e) {
            Log.e(LOG_TAG, "decryptMessage: " + e.getMessage());
            return null;
        }
    }

    /*
     * The request and response overloads all build a command frame [header] + AES(LTK, iv, [command,
     * n, payload, crc]). The header is the decoded auth id + 0x12, the command one of Commands.
     * Trailing iv and key arguments replace the current ones.
     */

    @Override
    public byte[] request(byte[] header, byte[] command, byte[] payload) {
        return commandFrame(header, command, payload, getIv(), longTermKey);
    }

    @Override
    public byte[] request(byte[] header, byte[] command, byte[] iv, byte[] longTermKey) {
        return commandFrame(header, command, new byte[0], iv, longTermKey);
    }

    @Override
    public byte[] request(byte[] header, byte[] command) {
        return commandFrame(header, command, new byte[0], getIv(), longTermKey);
    }

    @Override
    public byte[] response(byte[] header, byte[] command, byte[] payload, byte[] iv) {
        return commandFrame(header, command, payload, iv, longTermKey);
    }

    @Override
    public byte[] response(byte[] header, byte[] command, byte[] payload, byte[] iv, byte[] longTermKey) {
        return commandFrame(header, command, payload, iv, longTermKey);
    }

    @Override
    public byte[] response(byte[] header, byte[] command, byte[] payload) {
        return commandFrame(header, command, payload, getIv(), longTermKey);
    }

    @Override
    public byte[] response(byte[] header, byte[] command) {
        return commandFrame(header, command, new byte[0], getIv(), longTermKey);
    }

    private byte[] commandFrame(byte[] header, byte[] command, byte[] payload, byte[] iv, byte[] key) {
        byte[] message = Utils.concat(Utils.concat(command, new byte[]{(byte) payload.length}), payload);
        byte[] crc = CRC_CITT.calculate(message);
        message = Utils.concat(message, new byte[]{crc[1], crc[0]});
        expectAnswer();
        return Utils.concat(header, encrypt(key, iv, message));
    }

    /**
     * A new IV for this lock, stored under IV_<lock name>.
     */
    @Override
    public byte[] requestIv() {
        iv = new byte[16];
        random.nextBytes(iv);
        SharedPreferencesManager.getInstance().save(ivKey(), Base64.encodeToString(iv, Base64.NO_WRAP));
        return iv;
    }

    @Override
    public boolean validateAuthenticator(byte[] authenticator, byte[] appNonce, byte[] serialNumber) {
        return Arrays.equals(authenticator, generateAuthenticator(longTermKey, appNonce, serialNumber));
    }

    @Override
    public byte[] generateAuthenticator(byte[] longTermKey, byte[] appNonce, byte[] serialNumber) {
        return sha256(Utils.concat(Utils.concat(longTermKey, appNonce), serialNumber));
    }

    /**
     * action is the state wanted: 11 open, 10 closed.
     */
    @Override
    public byte[] createLockAction(byte action) {
        return response(new byte[]{authId, COMMAND}, Commands.LOCK_ACTION, new byte[]{action});
    }

    @Override
    public byte[] generateChallengeRequestCommand(byte[] longTermKey, byte[] authId, byte[] iv) {
        return Utils.concat(Utils.concat(new byte[]{authId[0], CHALLENGE_REQUEST}, iv), encrypt(longTermKey, iv, appNonce));
    }

    /**
     * The answer to the DFU challenge, written to the DFU target.
     */
    @Override
    public byte[] generateChallengeResponseCommand(byte[] authId, byte[] challenge, byte[] hardwareId, byte[] iv, byte[] longTermKey) {
        return Utils.concat(new byte[]{authId[0], DFU_CHALLENGE_RESPONSE},
                encrypt(longTermKey, iv, sha256(Utils.concat(challenge, hardwareId))));
    }

    @Override
    public byte[] generateLongTermKeyConfirmationCommand(byte[] longTermKey, byte[] iv, byte[] tauL) {
        return Utils.concat(new byte[]{authId, LONG_TERM_KEY_CONFIRMATION}, encrypt(longTermKey, iv, tauL));
    }

    @Override
    public boolean isDfuProcess() {
        return dfuProcess;
    }

    @Override
    public void setDfuProcess(boolean value) {
        dfuProcess = value;
    }

    private void send(byte[] frame) {
        expectAnswer();
        leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, frame);
    }

    private void expectAnswer() {
        pendingAnswers++;
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, ANSWER_TIMEOUT);
    }

    private void onTimeout() {
        Log.w(LOG_TAG, "onTimeout: " + pendingAnswers + " answers missing");
        pendingAnswers = 0;
        state = null;
        notifyStatus(NoBondStatus.ERROR_TIMEOUT);
    }

    private void onNotification(NotificationListener.NotificationEvent event) {
        if (!event.wasSuccess() || !event.type().isNativeNotification() || event.data().length < 3) {
            return;
        }
        if (pendingAnswers > 0 && --pendingAnswers == 0) {
            handler.removeCallbacks(timeout);
        }
        if (event.charUuid().equals(Constants.GENERAL_INPUT_OUTPUT)) {
            onGeneralInputOutput(event.data());
        } else {
            onUserInputOutput(event.data());
        }
    }

    private void onGeneralInputOutput(byte[] data) {
        NoBondStatus status = toStatus(data[2]);
        byte[] payload = Arrays.copyOfRange(data, 3, data.length);
        if (status != NoBondStatus.WRITE_SUCCESS) {
            failHandshake(status);
        } else if (data[0] == PAIRING_ANSWER && state == NoBondStates.SERIALNUMBER) {
            onPairingAnswer(payload);
        } else if (data[0] == AUTHENTICATOR_ANSWER
                && (state == NoBondStates.AUTHENTICATION_ID || state == NoBondStates.ENCRYPTED_CHALLENGE_REQUEST)) {
            if (!validateAuthenticator(payload, appNonce, serialBytes())) {
                failHandshake(NoBondStatus.AUTHENTICATION_FAILED);
            } else if (state == NoBondStates.AUTHENTICATION_ID) {
                state = NoBondStates.USER_I_O_GET_LONG_TERM_KEY;
                send(generateLongTermKeyConfirmationCommand(longTermKey, iv, tauL));
            } else {
                state = NoBondStates.CHALLENGE_SEND_TOKEN;
                send(generateAuthTokenCommand(generateAuthToken(payload, appNonce)));
            }
        }
    }

    /**
     * A refusal or a failed check ends the handshake; during the setup it ends the connect step.
     */
    private void failHandshake(NoBondStatus status) {
        boolean setUpPairing = !isReauthenticated && (state == NoBondStates.SERIALNUMBER
                || state == NoBondStates.AUTHENTICATION_ID || state == NoBondStates.USER_I_O_GET_LONG_TERM_KEY);
        state = null;
        if (setUpPairing && leDevice.getSetUpErrorCallback() != null) {
            leDevice.getSetUpErrorCallback().bondingError();
        }
        notifyStatus(status);
    }

    /**
     * payload: authId, gps, nonceLock (16), tauL (16).
     */
    private void onPairingAnswer(byte[] payload) {
        authId = payload[0];
        gps = payload[1] == 1;
        lockNonce = Arrays.copyOfRange(payload, 2, 18);
        tauL = Arrays.copyOfRange(payload, 18, 34);
        // A GPS lock is linked to the user's account at the end of the setup
        if (gps && !isReauthenticated && (SharedPreferencesManager.getInstance().load("TOKEN", "").equals("")
                || !Utils.isNetworkAvailable(StartApplication.getAppContext()))) {
            state = null;
            if (leDevice.getSetUpErrorCallback() != null) {
                leDevice.getSetUpErrorCallback().notSignInOrNoInternetConnection();
            }
            return;
        }
        shortTermKey = generateShortTermKey(tauL);
        longTermKey = generateLongTermKey(Utils.concat(appNonce, lockNonce));
        state = NoBondStates.AUTHENTICATION_ID;
        send(generateIdConfirmationCommand(shortTermKey, requestIv()));
    }

    private void onUserInputOutput(byte[] data) {
        byte[] message = decryptMessage(getIv(), longTermKey, Arrays.copyOfRange(data, 2, data.length));
        if (message == null || !CRC_CITT.validate(message, (message[1] & 0xFF) + 4)) {
            notifyStatus(NoBondStatus.CRC_INVALID);
            return;
        }
        byte[] payload = Arrays.copyOfRange(message, 2, 2 + (message[1] & 0xFF));
        byte kind = message[0];
        if (kind == STATUS) {
            NoBondStatus status = toStatus(payload[0]);
            if (status == NoBondStatus.BONDING_COMPLETED && state == NoBondStates.USER_I_O_GET_LONG_TERM_KEY) {
                onBondingCompleted();
            } else if (status == NoBondStatus.AUTHENTICATION_SUCCESSFUL) {
                state = null;
                authenticated = true;
            } else if (status == NoBondStatus.ALARM_ACTIVE) {
                onAlarm();
            } else if (status == NoBondStatus.OPEN || status == NoBondStatus.CLOSED) {
                onLockState(status == NoBondStatus.CLOSED ? 1 : 0);
            }
            notifyStatus(status);
        } else if (kind == Commands.REQUEST_LOCK_CONFIG[0]) {
            onLockConfig(payload);
        } else if (kind == Commands.REQUEST_GPS_UNIQUE_ID[0]) {
            StartApplication.getLock().setUniqueGPSId(Base64.encodeToString(payload, Base64.DEFAULT));
        } else {
            NoBondCommandNumbers command;
            if (kind == Commands.REQUEST_BATTERY_LEVEL[0]) {
                command = NoBondCommandNumbers.BATTERY_LEVEL;
            } else if (kind == Commands.REQUEST_LOCK_STATE[0]) {
                command = NoBondCommandNumbers.LOCK_STATE;
            } else if (kind == Commands.REQUEST_KEY_FOB_PLUS_INFO[0]) {
                command = NoBondCommandNumbers.KEY_FOB_PLUS_INFORMATIONS;
            } else if (kind == Commands.RESPONSE_START_DFU[0]) {
                command = NoBondCommandNumbers.DFU_CHALLENGE;
            } else {
                Log.w(LOG_TAG, "onUserInputOutput: unknown answer " + kind);
                return;
            }
            for (Listener listener : getListeners()) {
                listener.onNotifyUserInputOutput(command, payload);
            }
        }
    }

    /**
     * As LEDeviceImpl does on the ALARM notification of a bond lock.
     */
    private void onAlarm() {
        if (StartApplication.getLock().isLogginOn()) {
            new DbAddAlarm().execute(new Lock.Alarm(StartApplication.getLock().getId(), ZonedDateTime.now(ZoneOffset.UTC)));
        }
        Intent alarmIntent = new Intent(StartApplication.getAppContext(), AlarmActivity.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StartApplication.getAppContext().startActivity(alarmIntent);
        Notifications.showWatchAlarmNotification(StartApplication.getAppContext());
    }

    /**
     * As LEDeviceImpl does on the LOCKSTATE notification of a bond lock: a change is logged, a
     * closing with the phone's position.
     */
    private void onLockState(int state) {
        Lock lock = StartApplication.getLock();
        if (lock.getLockState() != state) {
            lock.setLockState(state);
            Lock.Lockstate lockstate = new Lock.Lockstate(lock.getId(), state, ZonedDateTime.now(ZoneOffset.UTC));
            if (state == 1) {
                LEDeviceImpl.getInstance().startLocationService(lockstate);
            } else if (lock.isLogginOn()) {
                new DbAddLockstate().execute(lockstate);
            }
        }
    }

    /**
     * The new key belongs to the lock being set up, or replaces the key of a re-authenticated one.
     */
    private void onBondingCompleted() {
        state = null;
        authenticated = true;
        Lock lock = StartApplication.getLock();
        lock.setAuthId(Base64.encodeToString(new byte[]{authId}, Base64.DEFAULT));
        if (isReauthenticated) {
            leDevice.setLongTermKey(longTermKey);
            new DbUpdateLock().execute(lock);
            isReauthenticated = false;
        } else {
            // The key is stored encrypted under the lock's name, so the name comes first
            lock.setName(lockName);
            lock.setGPS(gps);
            leDevice.setLongTermKey(longTermKey);
            if (leDevice.getSetUpConnectListener() != null) {
                leDevice.getSetUpConnectListener().onConnectSuccess(true);
            }
        }
    }

    /**
     * The setup's last step, as initDeviceBond in LEDeviceImpl: the lock and its settings from the
     * lock's configuration are stored, and the setup goes on.
     */
    private void onLockConfig(byte[] config) {
        Settings settings = StartApplication.getSettings();
        AlarmSettings alarmSettings = settings.getAlarmSettings();
        alarmSettings.setAlarm(config[5] == 1);
        alarmSettings.setAlarmSensibility(Integer.numberOfTrailingZeros(config[6] & 0x1E));
        alarmSettings.setSilentAlarm((config[6] & 0x01) != 0);
        alarmSettings.setPreAlarm((config[6] & 0x20) != 0);
        AutomaticSettings automaticSettings = settings.getAutomaticSettings();
        automaticSettings.setAutomaticReconnect(config[7]);
        automaticSettings.setAutoOpen((config[7] & 0x02) != 0);
        automaticSettings.setAutoClose((config[7] & 0x01) != 0);
        // Lock scale to app scale: open 6, 5, 1-4 are 0, 1, 2-5; close 5 is 0
        automaticSettings.setDistanceOpen(config[8] >= 5 ? 6 - config[8] : config[8] + 1);
        automaticSettings.setDistanceClose(config[9] == 5 ? 0 : config[9]);
        SoundSettings soundSettings = settings.getSoundSettings();
        int soundMode = config[10];
        soundSettings.setSoundmode(soundMode);
        soundSettings.setWarningSound(soundMode == 0 || soundMode == 1 || soundMode == 6 || soundMode == 7);
        soundSettings.setLockingSound(soundMode == 0 || soundMode == 2 || soundMode == 5 || soundMode == 6);
        soundSettings.setUnlockingSound(soundMode >= 4);

        boolean plus = config[2] != 0;
        byte[] shareCode = Arrays.copyOfRange(config, 15, 18);
        Lock current = StartApplication.getLock();
        Lock lock = new Lock(StartApplication.getDevice().getMacAddress(), "LOCK_ID", lockName,
                Utils.formatByteCode(Arrays.copyOfRange(config, 12, 15)),
                shareCode[0] == 99 ? "NULL" : Utils.formatByteCode(shareCode),
                config[3] & 0xFF, config[4] == 10 ? 1 : 0, 0.0, 0.0, (plus ? config[2] : config[0]) & 0xFF, config[1] & 0xFF,
                false, false, config[11] == 1, plus, true, true, current.isGPS(),
                current.getAuthId(), current.getUniqueGPSId(), "NULL", Utils.byteArrayToHex(Arrays.copyOfRange(config, 18, config.length)));
        lock.setNickName(lockName);
        lock.setLongTermKey(longTermKey);

        new DbAddLock(new DbAddLock.DatabaseListener() {
            @Override
            public void onCompleted(Lock lockFromDatabase) {
                StartApplication.setLock(lockFromDatabase);
                StartApplication.getSettings().setId(lockFromDatabase.getId());
                new DbAddOrUpdateSettings().execute(StartApplication.getSettings());

                StartApplication.setIsLoadDataModelTried(true);
                StartApplication.setIsLoadDataModelWasSuccess(true);

                leDevice.getSetUpCreateColorCodeListener().onColorCodeWriteSuccess();

                LEManagerImpl.getInstance().setDevice(lockFromDatabase, StartApplication.getSettings(), StartApplication.getKeyFob());
                StartApplication.getAppContext().startService(new Intent(StartApplication.getAppContext(), LEService.class));
                StartApplication.getDevice().setListener_State(leDevice.getLEDeviceState().deviceStateListener);

                SharedPreferencesManager.getInstance().save("FIST_START", false);
            }

            @Override
            public void onCancelled() {
                Log.e(LOG_TAG, "onCancelled: add lock");
                if (leDevice.getSetUpErrorCallback() != null) {
                    leDevice.getSetUpErrorCallback().sqlAddError();
                }
            }
        }).execute(lock);
    }

    private void notifyStatus(NoBondStatus status) {
        for (Listener listener : getListeners()) {
            listener.onNotifyStatus(status);
        }
    }

    private static NoBondStatus toStatus(byte ordinal) {
        NoBondStatus[] statuses = NoBondStatus.values();
        return (ordinal & 0xFF) < statuses.length ? statuses[ordinal & 0xFF] : NoBondStatus.UNDEFINED_STATUS;
    }

    private String ivKey() {
        return SharedPreferencesManager.IV_SP + "_" + lockName;
    }

    private byte[] serialBytes() {
        return Utils.hexStringToByteArray(serialNumber.replace(":", ""));
    }

    private static byte[] encrypt(byte[] key, byte[] iv, byte[] message) {
        try {
            return CipherAES256.encrypt(key, iv, message);
        } catch (Exception e) {
            Log.e(LOG_TAG, "encrypt: " + e.getMessage());
            return new byte[0];
        }
    }

    private static byte[] sha256(byte[] message) {
        try {
            return SHA256.generateSHA256(message);
        } catch (Exception e) {
            Log.e(LOG_TAG, "sha256: " + e.getMessage());
            return new byte[32];
        }
    }
}
