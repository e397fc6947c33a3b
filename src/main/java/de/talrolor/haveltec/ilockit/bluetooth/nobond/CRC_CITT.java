package de.talrolor.haveltec.ilockit.bluetooth.nobond;

import android.util.Log;

import de.talrolor.haveltec.ilockit.helper.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An implementation of the CRC-CITT algorithm.
 */
public class CRC_CITT {

    private static final String LOG_TAG = CRC_CITT.class.getName();

    /**
     * Generates 2 byte CRC_CITT checksum for input message
     *
     * @param message {@link byte[]} input message
     * @return {@link byte[]} 2 Byte CRC_CITT checksum variant
     */
    public static byte[] calculate(byte[] message) {
        // Start value 0xFFFF with polynomial 0x1021. Bits go in most significant first and no
        // reflection is applied. An empty message returns {0xFF, 0xFF}.
        int crc = 0xFFFF;          // initial value
        int polynomial = 0x1021;   // 0b0001000000100001

        for (byte b : message) {
            for (int i = 0; i < 8; i++) {
                // The incoming bit is XORed with the old top bit, and that result decides whether
                // the polynomial is applied after the shift.
                boolean bit = ((b >> (7-i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        // crc is an int and grows past 16 bits while shifting, so only the low 16 bits are kept.
        crc &= 0xffff;

        System.out.println("CRC-CITT " + Integer.toHexString(crc));
        final ByteBuffer mByteBuffer = ByteBuffer.allocate(4).putInt(crc);
        // putInt writes big-endian, so bytes 2 and 3 are the high byte then the low byte. For
        // example, 0x1234 gives {0x12, 0x34}.
        return Arrays.copyOfRange(mByteBuffer.array(), 2, 4);
    }

    /**
     * Validates a 2 byte crc checksum with the last two bytes of the message
     *
     * @param message  {@link byte[]} input message
     * @param lengthOfMessage length of message
     * @return True if CRC_CITT is valid, false otherwise
     */
    public static boolean validate(byte[] message, int lengthOfMessage) {
        byte[] crcCitt;
        // Only the low byte of the length counts, so 258 becomes 2.
        int lenght = 0xFF & lengthOfMessage;
        Log.d(LOG_TAG, "validate: "+ Utils.byteArrayToHex(message) + " lenght: " + lenght);

        try {
            crcCitt = Arrays.copyOfRange(message, lenght-2, lenght);
            // The stored checksum passes through Utils.reverse before it is compared with
            // calculate's high-then-low output.
            crcCitt = Utils.reverse(crcCitt, crcCitt.length);
            byte[] messageWithoutCrc = Arrays.copyOfRange(message, 0, lenght-2);

            byte[] calcCrcCitt = calculate(messageWithoutCrc);
            return Arrays.equals(calcCrcCitt, crcCitt);

        } catch (Exception e) {
             e.printStackTrace();
            return false;
        }
    }
}
