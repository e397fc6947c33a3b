/*
 * Plain JUnit checks, with no Robolectric, of the two MAC address helpers in UtilsLE: adding one
 * to an address and making a random one.
 */
package de.talrolor.haveltec.ilockit.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MAC address rules the firmware update (the lock's update target is MAC + 1) rests on. */
public class UtilsLETest {

    @Test
    public void incrementedMacAddressAddsOneToTheLastOctetOnly() {
        // Adds one to the last octet only: 05 becomes 06.
        assertEquals("C0:FF:EE:00:00:06", UtilsLE.incrementedMacAddress("C0:FF:EE:00:00:05"));
        // 0f becomes 10 and the lower case is kept.
        assertEquals("c0:ff:ee:00:00:10", UtilsLE.incrementedMacAddress("c0:ff:ee:00:00:0f"));
        // FF wraps to 00, and nothing carries into the fifth octet.
        assertEquals("C0:FF:EE:00:00:00", UtilsLE.incrementedMacAddress("C0:FF:EE:00:00:FF"));
    }

    @Test
    public void randomMacAddressIsAUnicastAddress() {
        String mac = UtilsLE.randomMacAddress();
        assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        // The lowest bit of the first octet must be 0, which marks a unicast address.
        assertEquals(mac, 0, Integer.parseInt(mac.substring(0, 2), 16) & 1);
        // Two calls must differ.
        assertNotEquals(mac, UtilsLE.randomMacAddress());
    }
}
