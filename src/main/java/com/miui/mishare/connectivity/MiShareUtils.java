/*
 * Static helpers for the connectivity code: null-guarded callbacks, system-service queries and
 * toggles reached partly through reflection, file-size formatting, hex packing, caller and
 * signature checks, and secure random values. The static initializer draws one random long at
 * class load. From its top two bytes it derives a byte pair, a little-endian int and a big-endian
 * hex string, and the getters hand these out unchanged for the life of the process. The local
 * device id and the app's own signing certificate are looked up on first use and kept in static
 * fields.
 */
package com.miui.mishare.connectivity;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.Binder;
import android.os.PowerManager;
import android.os.UserHandle;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.xiaomi.continuity.networking.NetworkingManager;

import app.util2.MiShareLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import miuix.core.util.SystemProperties;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MiShareUtils {
    private static final long randomLong;
    private static int shortValue;
    private static byte[] randomShortBytes;
    private static String hexShortValue;
    private static String selfDid;
    private static Signature selfSignature;
    public static final char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final Random random = new SecureRandom();

    /**
     * Runs the consumer only when both values are non-null; otherwise nothing happens and no error
     * is raised.
     */
    public static void acceptIfBothNotNull(Object first, Object second, BiConsumer consumer) {
        if (first != null && second != null) {
            consumer.accept(first, second);
        }
    }

    public static void acceptIfNotNull(Object value, Consumer consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * The context argument is not read, and every message goes to the logger at error level
     * whatever its content.
     */
    public static void logMessage(Context context, String tag, String message) {
        MiShareLogger.error(tag, message);
    }

    public static void wakeUpScreen(Context context, long timeout) {
        // The wake lock releases itself after timeout milliseconds, so no release call is needed.
        // Any exception is printed and swallowed, so the caller cannot tell whether the screen
        // woke.
        try {
            ((PowerManager) context.getSystemService("power")).newWakeLock(268435466, "wakeUpScreen").acquire(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void collapseStatusBar(Context context) {
        try {
            // collapsePanels is looked up and invoked by reflection. If the method is absent or
            // the call is refused, the exception is logged and nothing else happens.
            StatusBarManager statusBarManager = (StatusBarManager) context.getSystemService("statusbar");
            StatusBarManager.class.getDeclaredMethod("collapsePanels", new Class[0]).invoke(statusBarManager, new Object[0]);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("Utils", "", e);
        }
    }

    // Packs up to four hex characters into two bytes, the first character of each pair in the high nibble.
    public static byte[] hexStringToBytes(byte[] source, String hex) {
        // With a null hex string, each byte of source becomes one char and that text is parsed
        // instead. Example: "1a2b" puts 0x10 then 0x1a into byte 0 and 0x20 then 0x2b into byte 1,
        // giving {0x1a, 0x2b}. A two-char input leaves byte 1 at zero.
        if (hex == null) {
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < source.length; index++) {
                sb.append((char) source[index]);
            }
            hex = sb.toString();
        }
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int min = Math.min(4, hex.length());
        byte[] result = new byte[2];
        for (int index = 0; index < min; index++) {
            // binarySearch works because hexDigits is in ascending char order. Only the lowercase
            // digits 0-9 and a-f are found; any other char falls back to its low four bits, so 'G'
            // (0x47) yields 7.
            int binarySearch = Arrays.binarySearch(hexDigits, hex.charAt(index));
            if (binarySearch > 15 || binarySearch < 0) {
                binarySearch = -1;
            }
            if (binarySearch == -1) {
                binarySearch = hex.charAt(index) & 15;
            }
            int byteIndex = index / 2;
            // Even indexes shift left by 4 into the high nibble and odd indexes by 0. OR-ing is
            // enough because result starts zeroed.
            result[byteIndex] = (byte) (result[byteIndex] | (binarySearch << (((index + 1) % 2) * 4)));
        }
        return result;
    }

    public static String encodeHex16(String hex) {
        byte[] buffer = new byte[2];
        // Reassembles the two bytes big-endian and prints four lowercase hex digits. So "1a2b"
        // comes back as "1a2b", and "f" becomes "f000" because its single digit lands in the high
        // nibble of byte 0.
        byte[] hexStringToBytes = hexStringToBytes(buffer, hex);
        return String.format("%04x", Integer.valueOf(((hexStringToBytes[1] & 255) | ((hexStringToBytes[0] & 255) << 8)) & 65535));
    }

    public static String swapHalves(String value) {
        // Swaps the two-character halves of a four-character string, so "1a2b" becomes "2b1a",
        // reversing the byte order of an encodeHex16 result. Any other length is returned
        // unchanged.
        if (value.length() == 4) {
            return value.substring(2, 4) + value.substring(0, 2);
        }
        return value;
    }

    public static boolean enableLocation(Context context) {
        // Returns true with no side effects when location is already on. Otherwise it calls
        // setLocationEnabledForUser through reflection for UserHandle.CURRENT_OR_SELF, shows a
        // toast and reports true. Any exception is logged and yields false.
        if (isLocationEnabled(context)) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        try {
            Method declaredMethod = LocationManager.class.getDeclaredMethod("setLocationEnabledForUser", Boolean.TYPE, UserHandle.class);
            Object currentUser = UserHandle.class.getField("CURRENT_OR_SELF").get(null);
            declaredMethod.invoke(locationManager, true, currentUser);
            ToastUtil.showToastById(context, R.string.location_enabled, 0);
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("Utils", "", e);
            return false;
        }
    }

    public static byte[] getRandomShortBytes() {
        // Hands out the static array itself rather than a copy, so a caller that writes into it
        // changes the value every later caller sees.
        return randomShortBytes;
    }

    public static String formatSizeWithBrackets(long size) {
        return " (" + formatSize(size) + ")";
    }

    public static String formatSize(long size) {
        // Uses decimal units (1000, not 1024) and moves to the next unit from 900 of the current
        // one, with a resource format chosen per range. Example: 1234 is below 10000 and formats
        // 1.234 with size_of_two_float_KB. 950000 skips the whole-KB range and formats 0.95 with
        // size_of_two_float_MB. Negative sizes take this first branch.
        if (size < 900) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_B), Long.valueOf(size));
        }
        if (size < 10000) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_two_float_KB), Float.valueOf(((float) size) / 1000.0f));
        }
        if (size < 100000) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_one_float_KB), Float.valueOf(((float) size) / 1000.0f));
        }
        if (size < 900000) {
            // Integer division truncates here, so 899999 reports 899.
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_KB), Long.valueOf(size / 1000));
        }
        if (size < 10000000) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_two_float_MB), Float.valueOf(((float) size) / 1000.0f).floatValue() / 1000.0f);
        }
        if (size < 100000000) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_one_float_MB), Float.valueOf(((float) size) / 1000.0f).floatValue() / 1000.0f);
        }
        if (size < 900000000) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_MB), Long.valueOf(size / 1000000));
        }
        if (size < 10000000000L) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_two_float_GB), Float.valueOf(((float) size) / 1000.0f / 1000.0f / 1000.0f));
        }
        if (size < 100000000000L) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_one_float_GB), Float.valueOf(((float) size) / 1000.0f).floatValue() / 1000.0f / 1000.0f);
        }
        if (size < 900000000000L) {
            return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_GB), Long.valueOf(size / 1000000000));
        }
        // Sizes from 900000000000 upward, up to the largest long, reach this final TB format.
        return String.format(Locale.getDefault(), MiShareApplication.getInstance().getString(R.string.size_of_two_float_TB), Float.valueOf(((float) size) / 1000.0f / 1000.0f / 1000.0f / 1000.0f));
    }

    public static int getMiuiUiVersionCode() {
        // Reads the version code system property, with 0 as the default passed for when it is
        // absent.
        return SystemProperties.getInt("ro.miui.ui.version.code", 0);
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            // Any exception, including a package that is not installed, is printed and reported as
            // version 0.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getProcessName(Context context, int pid) {
        // Linear scan of the running processes visible to this app. It returns null when the list
        // is unavailable or no entry has the pid.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.pid == pid) {
                return runningAppProcessInfo.processName;
            }
        }
        return null;
    }

    public static String getSelfDid() {
        // The id is fetched once from the networking service and cached. On failure the cache
        // holds an empty string, which is non-null, so later calls return it without retrying.
        if (selfDid == null) {
            try {
                selfDid = NetworkingManager.getInstance(MiShareApplication.getInstance()).getLocalDeviceInfo().getDeviceId();
            } catch (Throwable throwable) {
                selfDid = "";
                MiShareLogger.errorWithThrowable("Utils", "getSelfDid | error", throwable);
            }
            MiShareLogger.info("Utils", "getSelfDid:" + selfDid);
        }
        return selfDid;
    }

    public static String getCallerSource() {
        // Binder.getCallingUid gives the binder caller's uid only while an incoming call is
        // handled; elsewhere it is this process's own uid. The gallery and screenshot packages
        // each get their own label. Uid 1000 or the intent resolver package map to a third label,
        // and anything else gets a fallback label.
        String nameForUid = MiShareApplication.getInstance().getPackageManager().getNameForUid(Binder.getCallingUid());
        return "com.miui.gallery".equals(nameForUid) ? "相册" : "com.miui.screenshot".equals(nameForUid) ? "截图" : (Binder.getCallingUid() == 1000 || "com.android.intentresolver".equals(nameForUid)) ? "文件管理" : "未知来源";
    }

    public static Signature getPackageSignature(Context context, String packageName) {
        try {
            // Reads only the first signing certificate. An unknown package, or a null or empty
            // signatures array, ends in the catch and returns null.
            return context.getPackageManager().getPackageInfo(packageName, 64).signatures[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getHexShortValue() {
        return hexShortValue;
    }

    public static int getShortValue() {
        return shortValue;
    }

    public static boolean isLocationEnabled(Context context) {
        return ((LocationManager) context.getSystemService("location")).isLocationEnabled();
    }

    public static boolean isDidGreaterThanSelf(String did) {
        // Plain String.compareTo, so ids order by UTF-16 code units. With self id "a3", "b1" is
        // greater and "a3" itself is not. If either id is null or empty the result is false, so
        // with no known self id no peer counts as greater.
        return (TextUtils.isEmpty(did) || TextUtils.isEmpty(getSelfDid()) || did.compareTo(getSelfDid()) <= 0) ? false : true;
    }

    public static boolean isSameSignature(Context context, PackageInfo packageInfo) {
        // The own signature is cached only once a lookup succeeds; a null result is retried on the
        // next call.
        if (selfSignature == null) {
            selfSignature = getPackageSignature(context, context.getPackageName());
        }
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature on each side is compared. packageInfo must have been loaded
        // with signatures; otherwise the array is null and the result is false.
        return (signatures == null || selfSignature == null || !selfSignature.equals(signatures[0])) ? false : true;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
        // A missing keyguard service counts as unlocked.
        boolean locked = keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
        MiShareLogger.debug("Utils", "isScreenLocked: " + locked);
        return locked;
    }

    public static boolean isScreenOff(Context context) {
        // The screen counts as off whenever the device is not interactive.
        boolean screenOff = ((PowerManager) context.getSystemService("power")).isInteractive() ? false : true;
        MiShareLogger.debug("Utils", "isScreenOff: " + screenOff);
        return screenOff;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Only NameNotFoundException is caught, so other failures propagate to the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String randomString(int length) {
        // Each char is drawn on its own from the 62-symbol alphabet using SecureRandom. A length
        // of 0 or less gives an empty string.
        StringBuilder sb = new StringBuilder();
        while (length > 0) {
            sb.append(alphabet[random.nextInt(alphabet.length)]);
            length--;
        }
        return sb.toString();
    }

    public static int randomInt(int min, int max) {
        // max is exclusive, so randomInt(5, 10) yields 5 to 9. max must exceed min, otherwise
        // nextInt throws IllegalArgumentException.
        return random.nextInt(max - min) + min;
    }

    public static JSONObject readStreamToJson(InputStream inputStream) throws IOException, JSONException {
        // Decodes with the platform default charset and appends 1024-char chunks until read
        // reports end of stream. The reader is closed in finally even when parsing throws, and a
        // failed close is only logged. An empty stream makes the JSONObject constructor throw
        // JSONException.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            while (true) {
                int read = inputStreamReader.read(buffer, 0, 1024);
                if (read <= 0) {
                    return new JSONObject(sb.toString());
                }
                sb.append(buffer, 0, read);
            }
        } finally {
            try {
                inputStreamReader.close();
            } catch (IOException e) {
                MiShareLogger.error("Utils", "close InputStream failed");
            }
        }
    }

    static {
        Object[] formatArgs = new Object[1];
        // Math.abs clears the sign for every value except Long.MIN_VALUE, so the first byte kept
        // is normally below 0x80.
        randomLong = Math.abs(random.nextLong());
        // ByteBuffer writes big-endian, so the two bytes kept are the top 16 bits of randomLong.
        randomShortBytes = Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(randomLong).array(), 0, 2);
        // The int value is little-endian, the hex string big-endian.
        shortValue = (randomShortBytes[0] & 255) | ((randomShortBytes[1] & 255) << 8);
        // Example: bytes {0x12, 0x34} give shortValue 0x3412 (13330) and hexShortValue "1234".
        formatArgs[0] = ((randomShortBytes[0] & 255) << 8) | (randomShortBytes[1] & 255);
        hexShortValue = String.format("%04x", formatArgs);
        // alphabet is already in ascending ASCII order, so sorting leaves the symbols randomString
        // draws from unchanged.
        Arrays.sort(alphabet);
        selfDid = null;
    }
}
