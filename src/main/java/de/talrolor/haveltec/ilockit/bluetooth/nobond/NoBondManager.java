/*
 * Declares the no-bond handling contract for a lock: observers registered through Observable
 * receive status changes and command data through Listener, while the methods cover setup with a
 * device, serial number and lock name, key, nonce and IV generation, building of authentication,
 * challenge and confirmation commands, request and response framing, and decryption.
 * Authentication, do-not-disturb and DFU state are exposed as flags and switches. The interface
 * fixes no order of calls; that is up to the implementation.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.common.Observable;

public interface NoBondManager extends Observable<NoBondManager.Listener> {

	/**
	 * Callbacks for observers: status updates carry a NoBondStatus value, and both input/output
	 * callbacks pass the command kind together with its raw data bytes.
	 */
	interface Listener {
		void onNotifyStatus(NoBondStatus status);

		void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data);

		void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data);
	}

	/**
	 * Init the noBond handling
	 * @param device
	 * @param serialNumber
	 * @param lockName
	 */
	void init(LEDevice device, String serialNumber, String lockName);

	/**
	 * Activate the do-not-disturb mode
	 */
	void activateDoNotDisturbMode();

	/**
	 * Deactivate the do-not-disturb mode
	 */
	void deactivateDoNotDisturbMode();

	/**
	 * Read side of the authentication flag whose value is set through setAuthentication.
	 */
	boolean isAuthenticated();

	void setAuthentication(boolean authentication);

	void subscribeServiceChannels();

	byte[] getLongTermKey();

	byte[] generateLongTermKey(byte[] nonce);

	byte[] generateShortTermKey(byte[] TauL);

	byte[] generateAppNonce();

	byte[] getIv();

	byte[] generateAuthenticatorCommand(byte[] taul, byte[] nonceApp, byte[] nonceSeniorDevice);

	byte[] generateIdConfirmationCommand(byte[] shortTermKey, byte[] iv);

	byte[] generateAuthToken(byte[] authenticator, byte[] nonce_app);

	byte[] generateAuthTokenCommand(byte[] token);

	byte[] decryptMessage(byte[] iv, byte[] key, byte[] message);

	/**
	 * These request and response overloads differ in which of payload, iv and key the caller
	 * supplies.
	 */
	byte[] request(byte[] header, byte[] command, byte[] payload);

	/**
	 * Each overload returns the built frame as bytes; the variants with iv and longTermKey take
	 * the encryption inputs from the caller instead of the implementation.
	 */
	byte[] request(byte[] header, byte[] command, byte[] iv, byte[] longTermKey);

	byte[] request(byte[] header, byte[] command);

	byte[] response(byte[] header, byte[] command, byte[] payload, byte[] iv);

	byte[] response(byte[] header, byte[] command, byte[] payload, byte[] iv, byte[] longTermKey);

	byte[] response(byte[] header, byte[] command, byte[] payload);

	byte[] response(byte[] header, byte[] command);

	byte[] requestIv();

	boolean validateAuthenticator(byte[] authenticator, byte[] appNonce, byte[] serialNumber);

	byte[] generateAuthenticator(byte[] longTermKey, byte[] appNonce, byte[] serialNumber);

	byte[] createLockAction(byte action);

	byte[] generateChallengeRequestCommand(byte[] longTermKey, byte[] authId, byte[] iv);

	byte[] generateChallengeResponseCommand(byte[] authId, byte[] challenge, byte[] hardwareId, byte[] iv, byte[] longTermKey);

	byte[] generateLongTermKeyConfirmationCommand(byte[] longTermKey, byte[] iv, byte[] tauL);

	/**
	 * DFU-process flag, read here and written through setDfuProcess.
	 */
	boolean isDfuProcess();

	void setDfuProcess(boolean value);
}
