/*
 * Hashes a whole byte array with SHA-256 and returns the 32-byte digest.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {

    public static byte[] generateSHA256(byte[] msgBytes) throws NoSuchAlgorithmException {
        // A missing SHA-256 provider surfaces as the declared exception.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(msgBytes);
        return md.digest();
    }
}
