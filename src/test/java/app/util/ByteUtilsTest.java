/*
 * Checks ByteUtils' hex conversion in both directions and its transfer-speed figure.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ByteUtilsTest {

    @Test
    public void hexRoundTripKeepsLeadingZerosAndHighBytes() {
        // Each byte keeps two digits, so 0x00 gives "00" and 0xff gives "ff"; an empty array gives
        // null, not "".
        byte[] bytes = {0x00, 0x0f, (byte) 0xab, (byte) 0xff};
        assertEquals("000fabff", ByteUtils.bytesToHex(bytes));
        assertArrayEquals(bytes, ByteUtils.hexToBytes("000fabff"));
        assertNull(ByteUtils.bytesToHex(new byte[0]));
    }

    @Test
    public void speedIsKilobytesPerSecondAndZeroWithoutElapsedTime() {
        // 2048 bytes over 1000 gives 2.0 (2048 / 1024 per second), and zero elapsed time gives 0
        // rather than dividing by zero.
        assertEquals(2.0, ByteUtils.calculateSpeed(2048, 1000), 0.0);
        assertEquals(0.0, ByteUtils.calculateSpeed(2048, 0), 0.0);
    }
}
