package app.util;

import java.math.BigDecimal;

public abstract class ByteUtils {

    public static double calculateSpeed(long bytes, long elapsedMilliseconds) {
        double d = 0.0;
        if (bytes >= 0 && elapsedMilliseconds > 0) {
            d = ((bytes * 1000.0d) / elapsedMilliseconds) / 1024.0d;
            return new BigDecimal(d).setScale(1, 1).doubleValue();
        } else {
            return d;
        }
    }

    private static byte hexCharToByte(char ch) {
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    public static String bytesToHex(byte[] bArr) {
        String str = null;
        if (bArr != null && bArr.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bArr) {
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            str = sb.toString().trim();
        }
        return str;
    }

    public static String formatSpeed(double d) {
        if (d >= 1.0d) {
            double d2 = d / 1024.0d;
            if (d2 >= 1.0d) {
                return String.format("%.2fMB/s", Double.valueOf(d2));
            }
            return String.format("%.2fKB/s", Double.valueOf(d));
        }
        return String.format("%.2fB/s", Double.valueOf(d * 1024.0d));
    }

    public static byte[] hexToBytes(String str) {
        byte[] bArr = null;
        if (str != null && !str.equals("")) {
            String upperCase = str.trim().toUpperCase();
            int length = upperCase.length() / 2;
            char[] charArray = upperCase.toCharArray();
            byte[] bArr2 = new byte[length];
            for (int i = 0; i < length; i++) {
                bArr2[i] = (byte) ((hexCharToByte(charArray[i * 2]) << 4) | hexCharToByte(charArray[(i * 2) + 1]));
            }
            bArr = bArr2;
        }
        return bArr;
    }

}
