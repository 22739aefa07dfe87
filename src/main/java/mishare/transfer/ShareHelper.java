/*
 * Helpers for a phone-to-PC file share link: number and hex formatters, a token routine that turns
 * a short value, device name bytes and a port into an 8-character password, and builders for
 * hotspot configs and receive targets. buildConfig ties these together. It takes the SSID from the
 * local short value and the password from encodeToken, using a device name cut to six UTF-8 bytes.
 * The name helpers all go through truncatedName and differ only in the byte limit they pass.
 */
package mishare.transfer;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.util.ByteUtils;
import app.util.CryptoUtils;
import com.miui.mishare.connectivity.DeviceNameUtil;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.pc.receive.ReceiveTarget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import miuix.core.util.SystemProperties;
import wifi.share.WifiApConfig;

public abstract class ShareHelper {

    /**
     * One SecureRandom shared by every randomPort call.
     */
    private static final Random random = new SecureRandom();


    /**
     * Lowercase hex padded to at least four digits, e.g. 255 gives "00ff"; values above 0xffff
     * print more digits, and negatives print all eight.
     */
    public static String toHex(int value) {
        return String.format("%04x", value);
    }

    /**
     * Reverses toHex for in-range values: "00ff" gives 255; text that isn't hex throws
     * NumberFormatException.
     */
    public static int parseHex(String value) {
        return Integer.parseInt(value, 16);
    }

    public static int parseDecimal(String value) {
        return Integer.parseInt(value);
    }

    public static String toDecimalString(int value) {
        return Integer.toString(value);
    }

    /**
     * Keeps only the low 16 bits, low byte first: 0x1234 gives {0x34, 0x12}, and any higher bits
     * are dropped.
     */
    public static byte[] toLittleEndianBytes(int value) {
        return new byte[]{
                (byte) (value & 0xff),
                (byte) ((value >>> 8) & 0xff)
        };
    }

    public static String toHexCode(int value) {
        return toHex(value);
    }

    public static boolean isSuccess(int resultCode) {
        return resultCode == 0;
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * The bound passed to nextInt is exclusive, so results run from 0 to 65534.
     */
    public static int randomPort() {
        return random.nextInt(65535);
    }

    /**
     * Setting: the key (hex) the phone shares with the PC app, which turns the link's token into
     * the hotspot and Wi-Fi Direct passwords.
     */
    public static final String LINK_KEY_PROPERTY = "debug.mishare.link_key";

    // Packs value and port as little-endian shorts plus up to four name bytes, encrypts the block
    // and keeps the first 8 Base64 characters.
    private static String encodeToken(int shortValue, byte[] targetDevice, int port) {
        byte[] data = new byte[8];
        // Example: shortValue 0x1234 and port 8080 (0x1f90) fill bytes 0 to 3 with 0x34, 0x12,
        // 0x90, 0x1f.
        data[0] = (byte) (shortValue & 0xff);
        data[1] = (byte) ((shortValue >>> 8) & 0xff);
        data[2] = (byte) (port & 0xff);
        data[3] = (byte) ((port >>> 8) & 0xff);
        // Bytes 4 to 7 take the first four name bytes; a shorter name is padded with zeros, and
        // bytes past the fourth are ignored.
        for (int i = 4, j = 0; i < data.length; i++, j++) {
            if (j < targetDevice.length)
                data[i] = targetDevice[j];
            else
                data[i] = 0;
        }
        // The key is read as hex from LINK_KEY_PROPERTY on every call, and the other hex argument
        // is a fixed constant passed alongside it.
        String password = Base64.encodeToString(CryptoUtils.aesEncrypt(data,
                ByteUtils.hexToBytes(SystemProperties.get(LINK_KEY_PROPERTY, "YOUR_AES_KEY_HEX")),
                ByteUtils.hexToBytes("02050b11171f292f3b43495361676d7f")), Base64.DEFAULT);
        // Callers get null instead of a short token here; buildConfig stores whatever comes back
        // as the password.
        if (TextUtils.isEmpty(password) || password.length() < 8) {
            return null;
        }
        return password.substring(0, 8);
    }

    /**
     * Passes the name's full UTF-8 bytes, but encodeToken reads only the first four.
     */
    public static String encodeTokenWithString(int shortValue, String targetName, int port) {
        return encodeToken(shortValue, targetName.getBytes(StandardCharsets.UTF_8), port);
    }

    private static String getLocalApSsid() {
        return "ap_mishare_" + toHexCode(MiShareUtils.getShortValue());
    }

    /**
     * Both SSID builders embed the value as toHexCode text, e.g. 0x1a2b gives "DIRECT-1a2b".
     */
    public static String buildDirectSsid(int short2) {
        return "DIRECT-" + toHexCode(short2);
    }

    public static String buildApSsid(int short2) {
        return "ap_mishare_" + toHexCode(short2);
    }

    // Cuts the device name to at most maxByteCount UTF-8 bytes; the flag tells whether it fit whole.
    private static Pair truncatedName(Context context, int maxByteCount) {
        String deviceName = DeviceNameUtil.getDeviceName(context);
        // Without a device name, the local short value in hex is used instead and flagged as
        // whole.
        if (deviceName == null) {
            return Pair.create(toHex(MiShareUtils.getShortValue()), true);
        } else {
            byte[] bytes = deviceName.getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= maxByteCount) {
                return Pair.create(deviceName, true);
            }
            // Prefer a cut that does not split a multi-byte character.
            for (int i = maxByteCount; i > -1; i--) {
                // Counts down from maxByteCount. With limit 6 on "ABCDE" plus a three-byte
                // character, 6 bytes decode to "ABCDE" and a replacement character, which is not a
                // prefix, so 5 bytes return "ABCDE". At 0 the empty string is a prefix of any
                // name.
                byte[] copyOf = Arrays.copyOf(bytes, i);
                String truncatedName = new String(copyOf, StandardCharsets.UTF_8);
                if (deviceName.startsWith(truncatedName)) {
                    return Pair.create(truncatedName, false);
                }
            }
            byte[] copyOf = Arrays.copyOf(bytes, maxByteCount);
            String truncatedName = new String(copyOf, StandardCharsets.UTF_8);
            return Pair.create(truncatedName, false);
        }
    }

    public static String getDeviceName(Context context) {
        return (String) getDeviceNamePair(context).first;
    }

    /**
     * The Pair holds the name (String) first and the whole-name flag (Boolean) second, with a
     * 12-byte limit.
     */
    public static Pair getDeviceNamePair(Context context) {
        return truncatedName(context, 12);
    }

    /**
     * Six-byte cut for the token; encodeToken still uses only the first four of these bytes.
     */
    public static byte[] getDeviceNameBytes(Context context) {
        return ((String) truncatedName(context, 6).first).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The port is part of the encrypted block, so the password changes with the port; band is
     * copied unchanged into the channel field.
     */
    public static WifiApConfig buildConfig(Context context, boolean use5GBand, int port, int band) {
        WifiApConfig config = new WifiApConfig();
        config.ssid = getLocalApSsid();
        config.password = encodeToken(MiShareUtils.getShortValue(), getDeviceNameBytes(context), port);
        config.channel = band;
        config.use5GBand = use5GBand;
        return config;
    }

    /**
     * Debug setting: when set, the PC's download server is reached at this base URL (e.g.
     * "http://127.0.0.1:8080") instead of the PC hotspot's fixed address.
     */
    public static final String PC_SERVER_PROPERTY = "debug.mishare.pc_server";

    /**
     * The two target builders differ only in the default base URL used when PC_SERVER_PROPERTY is
     * unset; both send received files to a MiShare folder under external storage.
     */
    public static ReceiveTarget createWindowsHotspotConfig() {
        ReceiveTarget target = new ReceiveTarget();
        target.name = SystemProperties.get(PC_SERVER_PROPERTY, "https://192.168.137.1:9999");
        target.file = new File(Environment.getExternalStorageDirectory(), "MiShare");
        return target;
    }

    public static ReceiveTarget createAndroidHotspotConfig() {
        ReceiveTarget target = new ReceiveTarget();
        target.name = SystemProperties.get(PC_SERVER_PROPERTY, "https://192.168.43.1:9999");
        target.file = new File(Environment.getExternalStorageDirectory(), "MiShare");
        return target;
    }
}
