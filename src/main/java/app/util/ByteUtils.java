/*
 * Static helpers for transfer speeds and hex text. calculateSpeed yields KB per second truncated
 * to one decimal, and formatSpeed turns such a figure into a B/s, KB/s or MB/s label. The hex pair
 * converts byte arrays to lowercase hex and back.
 */
package app.util;

import java.math.BigDecimal;

public abstract class ByteUtils {

    public static double calculateSpeed(long bytes, long elapsedMilliseconds) {
        double speed = 0.0;
        // Negative byte counts or non-positive elapsed time return 0.0 instead of dividing by
        // zero.
        if (bytes >= 0 && elapsedMilliseconds > 0) {
            speed = ((bytes * 1000.0d) / elapsedMilliseconds) / 1024.0d;
            // Rounding mode 1 is ROUND_DOWN, so 3000 bytes in 1000 ms gives 2.9296… and returns
            // 2.9.
            return new BigDecimal(speed).setScale(1, 1).doubleValue();
        } else {
            return speed;
        }
    }

    private static byte hexCharToByte(char ch) {
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    public static String bytesToHex(byte[] bytes) {
        String hex = null;
        // Null or empty input returns null; each byte is masked to 0–255 and padded to two digits.
        if (bytes != null && bytes.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            hex = sb.toString().trim();
        }
        return hex;
    }

    public static String formatSpeed(double speedKb) {
        // Input is in KB: 2048 prints 2.00MB/s, 512 prints 512.00KB/s and 0.5 prints 512.00B/s.
        if (speedKb >= 1.0d) {
            double speedMb = speedKb / 1024.0d;
            if (speedMb >= 1.0d) {
                return String.format("%.2fMB/s", Double.valueOf(speedMb));
            }
            return String.format("%.2fKB/s", Double.valueOf(speedKb));
        }
        return String.format("%.2fB/s", Double.valueOf(speedKb * 1024.0d));
    }

    public static byte[] hexToBytes(String hex) {
        byte[] result = null;
        if (hex != null && !hex.equals("")) {
            String upperCase = hex.trim().toUpperCase();
            // Each byte takes two characters, so an odd trailing character is dropped; the input
            // is uppercased first, so either case is read.
            int length = upperCase.length() / 2;
            char[] charArray = upperCase.toCharArray();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) ((hexCharToByte(charArray[i * 2]) << 4) | hexCharToByte(charArray[(i * 2) + 1]));
            }
            result = bytes;
        }
        return result;
    }

}
