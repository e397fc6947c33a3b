/*
 * Checks the crypto helpers against fixed inputs without starting the app. It covers CRC_CITT's
 * checksum and its frame check, a CipherAES256 encrypt and decrypt round trip, and the length and
 * bytes of SHA256's digest. The tests share no state.
 */
package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The crypto helpers every no-bond frame rests on (plain rules: the app itself is not started). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NoBondCryptoTest {

    /**
     * The standard nine-byte ASCII input for CRC checks.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void crcIsCcittFalseHighByteFirst() {
        // 0x29B1 is the well-known CCITT-FALSE check value for this input, and the array order
        // shows that the high byte comes first.
        assertArrayEquals(new byte[]{(byte) 0x29, (byte) 0xB1}, CRC_CITT.calculate(CHECK));
    }

    @Test
    public void validateReadsTheCrcLowByteFirstAndIgnoresPadding() {
        // The data bytes sit at 0..8 and the CRC at 9 and 10, while bytes 11..15 stay zero.
        byte[] frame = Arrays.copyOf(CHECK, 16);  // zero padding after the CRC, as AES leaves it
        frame[9] = (byte) 0xB1;
        frame[10] = (byte) 0x29;
        // A length of 11 covers the nine data bytes and the two CRC bytes, so the zero bytes past
        // it do not change the result.
        assertTrue(CRC_CITT.validate(frame, 11));

        frame[9] = (byte) 0x29;
        frame[10] = (byte) 0xB1;
        assertFalse("high byte first is refused", CRC_CITT.validate(frame, 11));
        // 40 is past the 16-byte array, and validate returns false instead of throwing.
        assertFalse("a length past the frame is refused", CRC_CITT.validate(frame, 40));
    }

    @Test
    public void aesRoundTripPadsToWholeBlocks() throws Exception {
        byte[] key = SHA256.generateSHA256("key".getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        iv[3] = 7;
        byte[] encrypted = CipherAES256.encrypt(key, iv, CHECK);
        // Nine bytes of input come back as one whole 16-byte AES block.
        assertEquals(16, encrypted.length);
        // Decryption returns the whole block, so the nine original bytes are followed by seven
        // zeros that are not stripped.
        assertArrayEquals(Arrays.copyOf(CHECK, 16), CipherAES256.decrypt(key, iv, encrypted));
        // Only the IV differs between the two calls, and that alone must change the ciphertext.
        assertFalse(Arrays.equals(encrypted, CipherAES256.encrypt(key, new byte[16], CHECK)));
    }

    @Test
    public void sha256GivesTheStandardDigest() throws Exception {
        byte[] digest = SHA256.generateSHA256("abc".getBytes(StandardCharsets.US_ASCII));
        // A SHA-256 digest is 32 bytes long, and its first two bytes and its last byte match the
        // standard digest of "abc".
        assertEquals(32, digest.length);
        assertEquals((byte) 0xba, digest[0]);
        assertEquals((byte) 0x78, digest[1]);
        assertEquals((byte) 0xad, digest[31]);
    }
}
