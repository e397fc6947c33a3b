package standin.lock;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import de.talrolor.haveltec.ilockit.bluetooth.nobond.CRC_CITT;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.CipherAES256;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.SHA256;
import de.talrolor.haveltec.ilockit.helper.Utils;

import static de.talrolor.haveltec.ilockit.constants.Constants.GENERAL_INPUT_OUTPUT;
import static de.talrolor.haveltec.ilockit.constants.Constants.USER_INPUT_OUTPUT;

/**
 * Stand-in for the no-bond lock's side of the no-bond protocol (frames, keys and sequences as
 * described in the app's NoBondManagerImpl). It keeps the peers the lock paired with (auth id 1-8,
 * long-term key, IV), pairs only while StandInLock.pairingMode is set (pressButton), authenticates
 * a peer per connection and answers each command from the StandInLock's state. The serial number is
 * the lock's MAC address as 6 bytes.
 *
 * DFU: RESPONSE_START_DFU answers a random 16-byte challenge. The app's answer, written to the DFU
 * target, is [authId, 0x16] + AES(LTK, iv, SHA-256(challenge + hardwareId)) with the asking peer's
 * key and IV; checkDfuChallengeResponse verifies it.
 */
public class NoBondLockSide {

    private static final byte PAIRING_REQUEST = 0x10;
    private static final byte ID_CONFIRMATION = 0x11;
    private static final byte COMMAND = 0x12;
    private static final byte LONG_TERM_KEY_CONFIRMATION = 0x13;
    private static final byte CHALLENGE_REQUEST = 0x14;
    private static final byte AUTH_TOKEN = 0x15;
    private static final byte DFU_CHALLENGE_RESPONSE = 0x16;
    private static final byte PAIRING_ANSWER = 0x01;
    private static final byte AUTHENTICATOR = 0x02;
    private static final byte ERROR = 0x0F;
    private static final byte STATUS = 0x00;
    private static final int MAX_PEERS = 8;
    private static final byte CLOSED = 10;
    private static final byte OPEN = 11;

    private final StandInLock lock;
    private final SecureRandom random = new SecureRandom();
    /** Peers by auth id. */
    private final Map<Integer, Peer> peers = new TreeMap<>();

    /**
     * Factory values: the hardware id (in the lock configuration and the DFU check; a lock linked
     * to an account on the server has the hwId kept there) and the GPS unique id.
     */
    public byte[] hardwareId = randomBytes(8);
    private final byte[] gpsUniqueId = randomBytes(16);

    /** The running pairing. */
    private int pairingId;
    private byte[] appNonce;
    private byte[] lockNonce;
    private byte[] tauL;
    private byte[] shortTermKey;
    private byte[] pairingIv;
    private byte[] pairingKey;
    /** The running authentication, and the peer authenticated on this connection (0: none). */
    private int challengeId;
    private byte[] authenticator;
    private int sessionId;
    private byte[] dfuChallenge;
    private int dfuPeer;
    /** Sound mode, alarm and auto mode from before do-not-disturb. */
    private int[] beforeDoNotDisturb;

    private static class Peer {
        final byte[] longTermKey;
        byte[] iv;

        Peer(byte[] longTermKey, byte[] iv) {
            this.longTermKey = longTermKey;
            this.iv = iv;
        }
    }

    public NoBondLockSide(StandInLock lock) {
        this.lock = lock;
    }

    /**
     * A peer the lock paired with before, such as the phone of the account the server links the
     * lock to (its authId and ltk there). Its IV comes with its first challenge request.
     */
    public void addPeer(int authId, byte[] longTermKey) {
        peers.put(authId, new Peer(longTermKey.clone(), null));
    }

    public void onWrite(UUID characteristic, byte[] value) {
        if (!USER_INPUT_OUTPUT.equals(characteristic) || value.length < 2) {
            error(NoBondStatus.ERROR_WRONG_MESSAGE_LENGTH);
            return;
        }
        int id = value[0] & 0xFF;
        byte[] body = Arrays.copyOfRange(value, 2, value.length);
        switch (value[1]) {
            case PAIRING_REQUEST:
                pairingRequest(body);
                break;
            case ID_CONFIRMATION:
                idConfirmation(id, body);
                break;
            case LONG_TERM_KEY_CONFIRMATION:
                longTermKeyConfirmation(id, body);
                break;
            case CHALLENGE_REQUEST:
                challengeRequest(id, body);
                break;
            case AUTH_TOKEN:
                authToken(id, body);
                break;
            case COMMAND:
                command(id, body);
                break;
            default:
                error(NoBondStatus.ERROR_GENERAL);
        }
    }

    /** The link dropped: the next connection authenticates anew. */
    public void onDisconnected() {
        sessionId = 0;
        challengeId = 0;
        authenticator = null;
        pairingKey = null;
        tauL = null;
    }

    /** Tells the peer authenticated on this connection of an event of the lock, such as ALARM_ACTIVE. */
    public void notifyStatus(NoBondStatus status) {
        if (sessionId != 0) {
            status(sessionId, status);
        }
    }

    /** The DFU target's check of the app's answer to the last DFU challenge. */
    public boolean checkDfuChallengeResponse(byte[] frame) {
        Peer peer = peers.get(dfuPeer);
        if (dfuChallenge == null || peer == null || frame.length < 34 || (frame[0] & 0xFF) != dfuPeer
                || frame[1] != DFU_CHALLENGE_RESPONSE) {
            return false;
        }
        return Arrays.equals(decrypt(peer.longTermKey, peer.iv, Arrays.copyOfRange(frame, 2, 34)),
                sha256(Utils.concat(dfuChallenge, hardwareId)));
    }

    /** body: nonceApp. Answer: authId, gps, nonceLock, tauL. */
    private void pairingRequest(byte[] body) {
        if (!lock.pairingMode) {
            error(NoBondStatus.ERROR_PAIRING_FAILED);
            return;
        }
        if (body.length != 16) {
            error(NoBondStatus.ERROR_WRONG_MESSAGE_LENGTH);
            return;
        }
        // the lowest free slot
        pairingId = 0;
        for (int id = MAX_PEERS; id >= 1; id--) {
            if (!peers.containsKey(id)) {
                pairingId = id;
            }
        }
        if (pairingId == 0) {
            error(NoBondStatus.MAX_AMOUNT_OF_BONDINGS);
            return;
        }
        appNonce = body;
        lockNonce = randomBytes(16);
        tauL = randomBytes(16);
        shortTermKey = sha256(tauL);
        pairingKey = null;
        general(PAIRING_ANSWER, Utils.concat(Utils.concat(new byte[]{(byte) pairingId, (byte) (lock.isGps() ? 1 : 0)}, lockNonce), tauL));
    }

    /** body: iv + AES(STK, iv, authId + serial). Answer: the authenticator over the new long-term key. */
    private void idConfirmation(int id, byte[] body) {
        if (tauL == null || id != pairingId || body.length < 32) {
            pairingFailed();
            return;
        }
        byte[] iv = Arrays.copyOfRange(body, 0, 16);
        byte[] confirmed = decrypt(shortTermKey, iv, Arrays.copyOfRange(body, 16, body.length));
        if (!Arrays.equals(Arrays.copyOf(confirmed, 7), Utils.concat(new byte[]{(byte) id}, serial()))) {
            pairingFailed();
            return;
        }
        pairingIv = iv;
        pairingKey = sha256(Utils.concat(shortTermKey, Utils.concat(appNonce, lockNonce)));
        general(AUTHENTICATOR, sha256(Utils.concat(Utils.concat(pairingKey, appNonce), serial())));
    }

    /** body: AES(LTK, iv, tauL). The peer is stored, the pairing mode ends. */
    private void longTermKeyConfirmation(int id, byte[] body) {
        if (pairingKey == null || id != pairingId
                || !Arrays.equals(Arrays.copyOf(decrypt(pairingKey, pairingIv, body), 16), tauL)) {
            pairingFailed();
            return;
        }
        peers.put(id, new Peer(pairingKey, pairingIv));
        lock.pairingMode = false;
        pairingKey = null;
        tauL = null;
        sessionId = id;
        status(id, NoBondStatus.BONDING_COMPLETED);
    }

    private void pairingFailed() {
        pairingKey = null;
        tauL = null;
        error(NoBondStatus.ERROR_PAIRING_FAILED);
    }

    /** body: iv + AES(LTK, iv, nonceApp). Answer: SHA-256(LTK + nonceApp + serial). */
    private void challengeRequest(int id, byte[] body) {
        Peer peer = peers.get(id);
        if (peer == null) {
            error(NoBondStatus.ERROR_WRONG_AUTH_ID);
            return;
        }
        if (body.length != 32) {
            error(NoBondStatus.ERROR_WRONG_MESSAGE_LENGTH);
            return;
        }
        peer.iv = Arrays.copyOfRange(body, 0, 16);
        appNonce = decrypt(peer.longTermKey, peer.iv, Arrays.copyOfRange(body, 16, 32));
        authenticator = sha256(Utils.concat(Utils.concat(peer.longTermKey, appNonce), serial()));
        challengeId = id;
        general(AUTHENTICATOR, authenticator);
    }

    /** body: SHA-256(authenticator + nonceApp). */
    private void authToken(int id, byte[] body) {
        if (authenticator == null || id != challengeId
                || !Arrays.equals(body, sha256(Utils.concat(authenticator, appNonce)))) {
            challengeId = 0;
            error(NoBondStatus.ERROR_AUTHENTICATION_FAILED);
            return;
        }
        challengeId = 0;
        sessionId = id;
        status(id, NoBondStatus.AUTHENTICATION_SUCCESSFUL);
    }

    /** body: AES(LTK, iv, [command, n, payload, crcLo, crcHi]) from the authenticated peer. */
    private void command(int id, byte[] body) {
        Peer peer = peers.get(id);
        if (peer == null) {
            error(NoBondStatus.ERROR_WRONG_AUTH_ID);
            return;
        }
        if (id != sessionId) {
            error(NoBondStatus.ERROR_ACTION_NOT_PERMITTED);
            return;
        }
        if (body.length < 16) {
            status(id, NoBondStatus.ERROR_WRONG_MESSAGE_LENGTH);
            return;
        }
        byte[] message = decrypt(peer.longTermKey, peer.iv, body);
        if (!CRC_CITT.validate(message, (message[1] & 0xFF) + 4)) {
            status(id, NoBondStatus.ERROR_CRC_WRONG);
            return;
        }
        byte command = message[0];
        byte[] payload = Arrays.copyOfRange(message, 2, 2 + (message[1] & 0xFF));
        boolean settingsChange = command == Commands.RESPONSE_ALARM_SETTINGS[0]
                || command == Commands.RESPONSE_SOUND_SETTINGS[0] || command == Commands.RESPONSE_AUTOMODE[0];

        if (command == Commands.REQUEST_BATTERY_LEVEL[0]) {
            answer(id, command, new byte[]{(byte) lock.batteryLevel});
        } else if (command == Commands.REQUEST_LOCK_STATE[0]) {
            answer(id, command, new byte[]{lock.lockState == 1 ? CLOSED : OPEN});
        } else if (command == Commands.REQUEST_KEY_FOB_PLUS_INFO[0]) {
            answer(id, command, lock.keyFobPlusSerieFw[0] == 0 ? new byte[]{0} : Utils.concat(new byte[]{1}, lock.keyFobPlusSerieFw));
        } else if (command == Commands.REQUEST_GPS_UNIQUE_ID[0] && lock.isGps()) {
            answer(id, command, gpsUniqueId);
        } else if (command == Commands.REQUEST_LOCK_CONFIG[0]) {
            answer(id, command, config());
        } else if (settingsChange && lock.doNotDisturb) {
            status(id, NoBondStatus.ERROR_DND_IS_ACTIVE);
        } else if (command == Commands.RESPONSE_ALARM_SETTINGS[0] && payload.length == 2) {
            lock.alarm = payload[0] == 1;
            lock.alarmConfig = payload[1] & 0xFF;
            status(id, NoBondStatus.WRITE_SUCCESS);
        } else if (command == Commands.RESPONSE_SOUND_SETTINGS[0] && payload.length == 1) {
            lock.soundMode = payload[0];
            status(id, NoBondStatus.WRITE_SUCCESS);
        } else if (command == Commands.RESPONSE_AUTOMODE[0] && payload.length == 3) {
            lock.autoMode = payload[0];
            lock.distanceOpen = payload[1];
            lock.distanceClose = payload[2];
            status(id, NoBondStatus.WRITE_SUCCESS);
        } else if (command == Commands.RESPONSE_PERSONAL_CODE[0] && payload.length == 3) {
            lock.personalCode = payload;
            status(id, NoBondStatus.WRITE_SUCCESS);
        } else if (command == Commands.RESPONSE_SHARE_CODE[0] && payload.length == 3) {
            // FF FF FF switches the share code off
            lock.shareCode = payload[0] == (byte) 0xFF
                    ? new byte[]{StandInLock.NOT_SET, StandInLock.NOT_SET, StandInLock.NOT_SET} : payload;
            status(id, NoBondStatus.WRITE_SUCCESS);
        } else if (command == Commands.RESPONSE_DEVICE_SETTINGS[0] && payload.length == 1) {
            deviceSettings(id, payload[0]);
        } else if (command == Commands.RESPONSE_DELETE_PEER[0] && payload.length == 1) {
            // Answered with the asking peer's key, which may be the one deleted
            int deleted = payload[0] & 0xFF;
            status(id, peers.containsKey(deleted) ? NoBondStatus.BONDING_SUCCESSFUL_DELETED : NoBondStatus.BONDING_NOT_FOUND);
            peers.remove(deleted);
            if (deleted == sessionId) {
                sessionId = 0;
            }
        } else if (command == Commands.RESPONSE_START_DFU[0]) {
            dfuChallenge = randomBytes(16);
            dfuPeer = id;
            answer(id, command, dfuChallenge);
        } else if (command == Commands.RESPONSE_START_SIGNAL_SOUND[0]) {
            lock.signalSounds++;
            status(id, NoBondStatus.WRITE_SUCCESS);
        } else if (command == Commands.LOCK_ACTION[0] && payload.length == 1 && (payload[0] == CLOSED || payload[0] == OPEN)) {
            lock.setLockState(payload[0] == CLOSED ? 1 : 0);
            status(id, payload[0] == CLOSED ? NoBondStatus.CLOSED : NoBondStatus.OPEN);
        } else {
            status(id, NoBondStatus.ERROR_ACTION_NOT_PERMITTED);
        }
    }

    /** 0x02 factory reset, 0x0A stop the alarm, 0x0B / 0x0C do-not-disturb on / off, 0x0F key fob update. */
    private void deviceSettings(int id, byte setting) {
        switch (setting) {
            case 0x02:
                status(id, NoBondStatus.FACTORY_RESET_SUCCESS);
                lock.factoryReset();
                peers.clear();
                sessionId = 0;
                beforeDoNotDisturb = null;
                return;
            case 0x0A:
                lock.alarmRinging = false;
                break;
            case 0x0B:
                // Mute, alarm off, auto mode off; other settings are refused until it ends
                if (!lock.doNotDisturb) {
                    beforeDoNotDisturb = new int[]{lock.soundMode, lock.alarm ? 1 : 0, lock.autoMode};
                    lock.soundMode = 3;
                    lock.alarm = false;
                    lock.autoMode = 0;
                    lock.doNotDisturb = true;
                }
                break;
            case 0x0C:
                if (lock.doNotDisturb && beforeDoNotDisturb != null) {
                    lock.soundMode = beforeDoNotDisturb[0];
                    lock.alarm = beforeDoNotDisturb[1] == 1;
                    lock.autoMode = beforeDoNotDisturb[2];
                }
                beforeDoNotDisturb = null;
                lock.doNotDisturb = false;
                break;
            case 0x0F:
                lock.requestKeyFobUpdate();
                break;
            default:
                status(id, NoBondStatus.ERROR_ACTION_NOT_PERMITTED);
                return;
        }
        status(id, NoBondStatus.WRITE_SUCCESS);
    }

    /**
     * firmware, hardware, plus firmware (a no-bond lock is of the plus line), battery, lock state,
     * alarm, alarm config, auto mode, open and close distance, sound mode, do-not-disturb,
     * personal code (3), share code (3), hardware id (the rest).
     */
    private byte[] config() {
        byte[] settings = {(byte) lock.firmwareVersion, (byte) lock.hardwareVersion, (byte) lock.firmwareVersion,
                (byte) lock.batteryLevel, lock.lockState == 1 ? CLOSED : OPEN, (byte) (lock.alarm ? 1 : 0),
                (byte) lock.alarmConfig, (byte) lock.autoMode, (byte) lock.distanceOpen, (byte) lock.distanceClose,
                (byte) lock.soundMode, (byte) (lock.doNotDisturb ? 1 : 0)};
        return Utils.concat(Utils.concat(Utils.concat(settings, lock.personalCode), lock.shareCode), hardwareId);
    }

    /** Plain on GENERAL_INPUT_OUTPUT: [message, n, status, payload]. */
    private void general(byte message, byte[] payload) {
        lock.notify(GENERAL_INPUT_OUTPUT, Utils.concat(new byte[]{message, (byte) (payload.length + 1), 0}, payload));
    }

    private void error(NoBondStatus status) {
        lock.notify(GENERAL_INPUT_OUTPUT, new byte[]{ERROR, 1, (byte) status.ordinal()});
    }

    private void status(int id, NoBondStatus status) {
        answer(id, STATUS, new byte[]{(byte) status.ordinal()});
    }

    /** Encrypted on USER_INPUT_OUTPUT with the peer's key: [authId, 0x12] + AES([kind, n, payload, crc]). */
    private void answer(int id, byte kind, byte[] payload) {
        Peer peer = peers.get(id);
        byte[] message = Utils.concat(new byte[]{kind, (byte) payload.length}, payload);
        byte[] crc = CRC_CITT.calculate(message);
        message = Utils.concat(message, new byte[]{crc[1], crc[0]});
        lock.notify(USER_INPUT_OUTPUT, Utils.concat(new byte[]{(byte) id, COMMAND}, encrypt(peer.longTermKey, peer.iv, message)));
    }

    private byte[] serial() {
        return Utils.hexStringToByteArray(lock.getMacAddress().replace(":", ""));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] encrypt(byte[] key, byte[] iv, byte[] message) {
        try {
            return CipherAES256.encrypt(key, iv, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] iv, byte[] message) {
        try {
            return CipherAES256.decrypt(key, iv, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] message) {
        try {
            return SHA256.generateSHA256(message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
