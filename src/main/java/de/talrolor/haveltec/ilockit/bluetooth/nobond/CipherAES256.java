package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import de.talrolor.haveltec.ilockit.helper.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES implementation used for encryption or decryption of
 * no-bond messages using CBC mode and no padding
 *
 */
public class CipherAES256 {

    /**
     * Encrypts a message using AES with CBC mode and no padding.
     * The message is filled up with zero bytes to a multiple of 16 bytes.
     *
     * @param key      key {@link byte[]} used to encrypt the message
     * @param iv       16 byte initialization vector {@link byte[]}
     * @param message  message {@link byte[]} to encrypt
     * @return         encrypted message {@link byte[]}
     * @throws Exception if encryption fails {@link Exception}
     */
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] message) throws Exception {
        // NoPadding accepts only whole 16-byte blocks, so the message is zero-filled. A 20-byte
        // message becomes 32 bytes. An empty message stays empty.
        while (message.length % 16 != 0) {
            message = Utils.concat(message, new byte[] {0});
        }

        // The key must be 16, 24 or 32 bytes, or init throws. The IV must be 16 bytes.
        Cipher ci = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec specAES = new SecretKeySpec(key, "AES");
        IvParameterSpec initVectorSpec = new IvParameterSpec(iv);
        ci.init(Cipher.ENCRYPT_MODE, specAES, initVectorSpec);
        return ci.doFinal(message);
    }

    /**
     * Decrypts a message using AES with CBC mode and no padding.
     * The message is filled up with zero bytes to a multiple of 16 bytes.
     *
     * @param key      key {@link byte[]} used to decrypt the message
     * @param iv       16 byte initialization vector {@link byte[]}
     * @param message  the encrypted message {@link byte[]}
     * @return         decrypted message {@link byte[]}
     * @throws Exception if decryption fails {@link Exception}
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] message) throws Exception {
        // Block-aligned ciphertext passes unchanged. Other lengths are zero-filled so that doFinal
        // accepts them.
        while (message.length % 16 != 0) {
            message = Utils.concat(message, new byte[] {0});
        }

        Cipher ci = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec specAES = new SecretKeySpec(key, "AES");
        IvParameterSpec initVectorSpec = new IvParameterSpec(iv);
        ci.init(Cipher.DECRYPT_MODE, specAES, initVectorSpec);
        // Zero bytes added by encrypt are not stripped, so callers get whole blocks back.
        return ci.doFinal(message);
    }
}
