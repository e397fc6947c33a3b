package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.common.Observable;

/**
 * No-bond protocol handling for the lock. Observers receive status changes and command payloads
 * through Listener.
 */
public interface NoBondManager extends Observable<NoBondManager.Listener> {

	interface Listener {
		void onNotifyStatus(NoBondStatus status);

		/**
		 * Both input/output callbacks carry the command they belong to together with its raw data
		 * bytes.
		 */
		void onNotifyUserInputOutput(NoBondCommandNumbers command, byte[] data);

		void onNotifyGeneralInputOutput(NoBondCommandNumbers command, byte[] data);
	}

	/**
	 * Init the noBond handling
	 * @param device
	 * @param serialNumber
	 * @param encryptedPersonalCode
	 */
	void init(LEDevice device, String serialNumber, String encryptedPersonalCode);

	/**
	 * Activate the do-not-disturb mode
	 */
	void activateDoNotDisturbMode();

	/**
	 * Deactivate the do-not-disturb mode
	 */
	void deactivateDoNotDisturbMode();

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
	 * These request and response overloads differ in which of iv, status and checksum the caller
	 * supplies.
	 */
	byte[] request(byte[] key, byte[] iv, byte[] data);

	byte[] request(byte[] key, byte[] iv, byte[] data, byte[] checksum);

	byte[] request(byte[] key, byte[] data);

	byte[] response(byte[] key, byte[] iv, byte[] data, byte[] status);

	byte[] response(byte[] key, byte[] iv, byte[] data, byte[] status, byte[] checksum);

	byte[] response(byte[] key, byte[] iv, byte[] data);

	byte[] response(byte[] key, byte[] data);

	byte[] requestIv();

	boolean validateAuthenticator(byte[] authenticator, byte[] appId, byte[] serialNumber);

	byte[] generateAuthenticator(byte[] longTermKey, byte[] appNonce, byte[] serialNumber);

	byte[] createLockAction(byte action);

	byte[] generateChallengeRequestCommand(byte[] longTermKey, byte[] appID, byte[] iv);

	byte[] generateChallengeResponseCommand(byte[] longTermKey, byte[] iv, byte[] challengeData, byte[] action, byte[] status);

	byte[] generateLongTermKeyConfirmationCommand(byte[] longTermKey, byte[] iv, byte[] tauL);

	/**
	 * isDfuProcess and setDfuProcess form a plain flag pair. Implementations decide what it
	 * changes.
	 */
	boolean isDfuProcess();

	void setDfuProcess(boolean value);
}
