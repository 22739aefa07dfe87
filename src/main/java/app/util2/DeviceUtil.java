/*
 * Answers questions about remote devices and about the local device. Remote-device helpers read
 * flags, codes and names from the RemoteDevice extras bundle under fixed keys, and the type
 * predicates classify the integer from getDeviceType; isHyperConnectDevice, for example, combines
 * a type check with hasDiscoveryMedium. Local-device helpers read build flags, a system setting,
 * and hidden system properties or methods through reflection. Only some getters tolerate a null
 * device or null extras.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.miui.mishare.DiscoverSource;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.Device;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.channel.dispatch.ChannelDispatcher;
import app.devices.DeviceModelNames.ManufacturerCodes;
import app.mishare.util.DeviceTypes;
import app.mishare.util.MiuiOsVersion;
import device.DeviceFeatures;
import miui.os.Build;
import miui.util.FeatureParser;
import region.RegionFlags;

public abstract class DeviceUtil extends MiuiOsVersion {
    /**
     * 0 means the version has not been read yet or the last read failed, so getMiuiBigVersion
     * retries on each call until a nonzero value is parsed.
     */
    private static int miuiBigVersion;
    private static Method systemPropertiesGet;
    /**
     * Filled once in the static initializer with one device name and read only by
     * isDeviceWhitelisted.
     */
    private static final List whitelistedDevices;

    /**
     * A device on a lyra connection counts as its own unless its type is an
     * isHyperConnectDeviceType code or the display code 21. Any other device counts when its
     * manufacturer code passes the ManufacturerCodes check, and otherwise falls back to the PC
     * check.
     */
    public static boolean isOwnEcosystemDevice(RemoteDevice remoteDevice) {
        BaseBundle extras = remoteDevice.getExtras();
        boolean result = true;
        if (remoteDevice.getExtras().getBoolean("connection_lyra")) {
            int type = DeviceUtil.getDeviceType(remoteDevice);
            if (DeviceUtil.isHyperConnectDeviceType(type) || DeviceUtil.isTypeDisplay(type)) {
                result = false;
            }
            return result;
        }
        int code = extras.getInt("mc");
        if (ManufacturerCodes.isXiaomiCode(code)) {
            return true;
        }
        return DeviceUtil.isPcManagerDevice(remoteDevice);
    }

    public static boolean supportsDoubleP2p(RemoteDevice remoteDevice) {
        return remoteDevice.getExtras().getBoolean("support_double_p2p");
    }

    /**
     * -1 means the setting is absent, and then the build region decides: global or international
     * builds count as on. Any stored value other than 1, such as 0 or 2, counts as off.
     */
    public static boolean isNotificationStyleOn(Context context) {
        int style = DeviceUtil.getNotificationStyle(context);
        if (style == -1) {
            if (RegionFlags.isGlobal || Build.IS_INTERNATIONAL_BUILD) {
                return true;
            }
            return false;
        } else if (style == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasTabletMiuiFlag(Intent intent) {
        // This needs a tablet build, a non-null intent and the 0x4 bit in the intent's flags.
        // getMiuiFlags answers 0 when its reflective call fails, which also gives false.
        if (!Build.IS_TABLET || intent == null || (DeviceUtil.getMiuiFlags(intent) & 4) == 0) {
            return false;
        }
        return true;
    }

    public static boolean hasTurboModeKey(RemoteDevice remoteDevice) {
        if (!remoteDevice.getExtras().containsKey("turbo_mode")) {
            return false;
        }
        return true;
    }

    public static boolean isHyperConnectDeviceType(int type) {
        // Accepts exactly the codes 11 through 17. That covers the phone (11), watch (12) and
        // every TV code (13 to 17) tested below, but not the pad or display codes 4 and 21.
        if (11 == type || 12 == type || 13 == type || 14 == type || 16 == type || 17 == type || 15 == type) {
            return true;
        }
        return false;
    }

    public static boolean isHandsetDevice(RemoteDevice remoteDevice) {
        if (DeviceUtil.getDeviceType(remoteDevice) != 11) {
            return false;
        }
        return true;
    }

    /**
     * A null note is appended as the text "null".
     */
    public static String buildDeviceDebugInfo(RemoteDevice remoteDevice, String note) {
        // The device must be non-null and have extras, because getServiceId reads them without a
        // check.
        StringBuilder sb = new StringBuilder();
        sb.append("deviceId: ");
        sb.append(remoteDevice.getDeviceId());
        sb.append(" serviceId: ");
        sb.append(DeviceUtil.getServiceId(remoteDevice));
        sb.append(" device info need more_debug open ");
        sb.append(note);
        return sb.toString();
    }

    public static String getAppPackageName(RemoteDevice remoteDevice) {
        // isHyperConnectType runs first, so a device that also passes isPcManagerDevice gets that
        // first branch; anything else keeps ChannelDispatcher.packageName.
        String packageName = ChannelDispatcher.packageName;
        if (DeviceUtil.isHyperConnectType(remoteDevice)) {
            packageName = "com.xiaomi.hyperConnect";
        } else if (DeviceUtil.isPcManagerDevice(remoteDevice)) {
            packageName = "pcmanager";
        }
        return packageName;
    }

    public static String getDeviceDisplayName(Context context, RemoteDevice remoteDevice) {
        // The unknown-device string survives only when the device or its extras are null. With
        // extras present, the nickname replaces it, and the name is null if that key is absent.
        String displayName = context.getString(R.string.unkonw_device);
        BaseBundle bundle;
        if (remoteDevice == null) {
            bundle = null;
        } else {
            bundle = remoteDevice.getExtras();
        }
        if (bundle != null) {
            displayName = bundle.getString("nickname");
            // When the nickname is flagged as cut short, it is formatted into a resource string
            // that adds the ellipsis.
            if (bundle.getBoolean("nickname_has_more")) {
                displayName = context.getResources().getString(R.string.device_name_with_ellipsize, new Object[]{displayName});
            }
        }
        return displayName;
    }

    public static String getNickname(RemoteDevice remoteDevice) {
        // Returns an empty string for a missing device or missing extras, but null when the extras
        // lack a nickname.
        if (remoteDevice == null || remoteDevice.getExtras() == null) {
            return "";
        }
        return remoteDevice.getExtras().getString("nickname");
    }

    public static int getMiuiBigVersion() {
        if (DeviceUtil.miuiBigVersion != 0) {
            return DeviceUtil.miuiBigVersion;
        }
        // SystemProperties is a hidden platform class, so it is reached by reflection. A blank or
        // non-numeric value throws inside the try, is logged, and leaves the cache at 0.
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", new Class[]{String.class, String.class});
            systemPropertiesGet = method;
            if (method != null) {
                // the version name has the form "V<number>"
                DeviceUtil.miuiBigVersion = Integer.parseInt(((String) method.invoke(null, new Object[]{"ro.miui.ui.version.name", ""})).substring(1));
            }
        } catch (Exception e) {
            Log.e("DeviceUtil", "getMiuiBigVersion", e);
        }
        return DeviceUtil.miuiBigVersion;
    }

    public static String getServiceId(RemoteDevice remoteDevice) {
        return remoteDevice.getExtras().getString("service_id");
    }

    public static String getServiceName(RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            return "";
        }
        BaseBundle extras = remoteDevice.getExtras();
        if (extras == null) {
            return "";
        }
        return extras.getString("service_name");
    }

    public static int getMiuiFlags(Intent intent) {
        try {
            // getMiuiFlags is not part of the public Intent API, so it is called through
            // ReflectUtils; any failure is printed and reported as 0, meaning no flags.
            return (Integer) ReflectUtils.invokeDeclaredMethod(intent, int.class, "getMiuiFlags", null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getUnionDeviceId(RemoteDevice remoteDevice) {
        return remoteDevice.getExtras().getString("key_union_device_id");
    }

    public static int getDeviceType(RemoteDevice remoteDevice) {
        // 0 is the fallback for a null device, null extras or a missing key, and no type predicate
        // in this class accepts 0.
        if (remoteDevice == null) {
            return 0;
        }
        BaseBundle extras = remoteDevice.getExtras();
        if (extras == null) {
            return 0;
        }
        return extras.getInt("key_device_type", 0);
    }

    private static int getNotificationStyle(Context context) {
        try {
            // getInt without a default throws SettingNotFoundException when the setting is
            // missing; that case maps to -1, which isNotificationStyleOn treats specially.
            int style = Settings.System.getInt(context.getContentResolver(), "status_bar_notification_style");
            MiShareLogger.info("DeviceUtil", "getNotificationStyle:" + style);
            return style;
        } catch (Settings.SettingNotFoundException e) {
            MiShareLogger.infoWithThrowable("DeviceUtil", "getNotificationStyle error", e);
            return -1;
        }
    }

    public static DiscoverSource getDiscoverSource(RemoteDevice remoteDevice) {
        // Only the parcelable key is read; setDiscoverSource writes it together with the plain int
        // key.
        return (DiscoverSource) remoteDevice.getExtras().getParcelable("discover_source_v2");
    }

    public static boolean isBaseFeatureEnabled() {
        return MiuiOsVersion.isOsVersionAtLeastTwo();
    }

    public static boolean isDeviceWhitelisted() {
        // A device passing either model check is accepted without consulting the list; any other
        // device must have its Build.DEVICE name in whitelistedDevices.
        if (!DeviceFeatures.isPrimaryModel() && !DeviceFeatures.isSecondaryModel()) {
            return whitelistedDevices.contains(Build.DEVICE);
        }
        return true;
    }

    public static boolean isHyperConnectType(RemoteDevice remoteDevice) {
        return DeviceUtil.isHyperConnectDeviceType(DeviceUtil.getDeviceType(remoteDevice));
    }

    public static boolean isTurboModeEnabled(Device device) {
        MiShareLogger.debug("DeviceUtil", "mDevice.isTurboModeEnabled:" + device.isTurboMode());
        if (!device.isTurboMode() || !SettingsUtils.isTurboModeEnabled(MiShareApplication.getInstance())) {
            return false;
        }
        return true;
    }

    public static boolean isTypePad(int type) {
        // 21 is also the display code, so a display device counts as a pad too.
        if (4 == type || 21 == type) {
            return true;
        }
        return false;
    }

    public static boolean isTypeWatch(int type) {
        if (12 == type) {
            return true;
        }
        return false;
    }

    public static boolean isUnsupported() {
        return false;
    }

    public static boolean getTurboMode(RemoteDevice remoteDevice) {
        return remoteDevice.getExtras().getBoolean("turbo_mode");
    }

    public static void setDiscoverSource(RemoteDevice remoteDevice, int source) {
        remoteDevice.getExtras().putInt("discover_source", source);
        // Both keys get the same source so that readers of either key agree; the parcelable
        // carries an empty string as its second value.
        remoteDevice.getExtras().putParcelable("discover_source_v2", new DiscoverSource(source, ""));
    }

    public static void setTurboModeFlags(RemoteDevice remoteDevice, boolean turboMode, boolean doubleP2p) {
        BaseBundle extras = remoteDevice.getExtras();
        extras.putBoolean("turbo_mode", turboMode);
        extras.putBoolean("support_double_p2p", doubleP2p);
    }

    public static boolean isHyperConnectDevice(RemoteDevice device) {
        if (isHyperConnectType(device)) {
            return hasDiscoveryMedium(device);
        }
        return false;
    }

    public static boolean hasDiscoveryMedium(RemoteDevice remoteDevice) {
        // Example: 2 passes because 2 & mask is 2, while 3 fails because 3 & mask is 2, not 3.
        // Zero and negative values fail, including an absent key, which is read as 0.
        int medium = remoteDevice.getExtras().getInt("key_discovery_medium_type");
        // every medium bit has to lie inside the 0x20002 mask
        if (medium <= 0 || (medium & 131074) != medium) {
            return false;
        }
        return true;
    }

    public static void enableWifiP2pTurbo() {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("set", new Class[]{String.class, String.class});
            // SystemProperties.set is hidden, so it is reached by reflection; any failure is only
            // logged.
            method.invoke(cls, new Object[]{"vendor.miui.wifi.p2p.enable160m", Boolean.toString(true)});
        } catch (Exception e) {
            Log.e("DeviceUtil", "enableWiFiP2pTurboMode", e);
        }
    }

    public static boolean isPcManagerDevice(RemoteDevice remoteDevice) {
        return DeviceTypes.isPcDevice(remoteDevice);
    }

    public static boolean isMcCompatible(RemoteDevice remoteDevice) {
        BaseBundle bundle = remoteDevice.getExtras();
        // Null extras give false here instead of an exception, and a missing mc key is read as 0.
        if (bundle != null && ManufacturerCodes.isSupportedModelType(bundle.getInt("mc"))) {
            return true;
        }
        return false;
    }

    public static boolean isTablet() {
        return Build.IS_TABLET;
    }

    public static boolean isPhoneDevice(RemoteDevice remoteDevice) {
        if (DeviceUtil.getDeviceType(remoteDevice) == 11) {
            return true;
        }
        return false;
    }

    public static boolean isSpecialDevice() {
        String deviceName = Build.DEVICE;
        if (!deviceName.equals("argo") && !deviceName.equals("cetus")) {
            return false;
        }
        return true;
    }

    public static boolean isMediatekChip() {
        // hasFeature is checked first, so getString is only called when the vendor feature exists.
        if (FeatureParser.hasFeature("vendor", 3)) {
            return FeatureParser.getString("vendor").equals("mediatek");
        }
        return false;
    }

    public static boolean isTypePhone(int type) {
        if (11 == type) {
            return true;
        }
        return false;
    }

    public static boolean isSameDeviceId(String id1, String id2) {
        // Example: ("ab12", "ab12") is true, while ("0000", "0000"), ("", "") and (null, null) are
        // false, because the first id must be non-empty and not "0000".
        return !TextUtils.isEmpty(id1) && !TextUtils.equals("0000", id1) && TextUtils.equals(id1, id2);
    }

    public static boolean isTypeDisplay(int type) {
        if (21 == type) {
            return true;
        }
        return false;
    }

    static {
        ArrayList arrayList = new ArrayList();
        whitelistedDevices = arrayList;
        arrayList.add("malachite");
    }

    public static boolean isTypeTv(int type) {
        if (14 == type || 13 == type || 15 == type || 16 == type || 17 == type) {
            return true;
        }
        return false;
    }

    public static String formatHexLong(long value) {
        // The long is narrowed to int before formatting, so only its low 32 bits appear:
        // 0x1000000FF prints as 00ff and -1 as ffffffff, and every result has at least four hex
        // digits.
        return String.format("%04x", new Object[]{Integer.valueOf((int) value)});
    }

    public static String formatHexShort(short value) {
        // Formatter treats a negative Short as unsigned 16-bit, so -1 prints as ffff and 18 prints
        // as 0012.
        return String.format("%04x", new Object[]{Short.valueOf(value)});
    }

    public static boolean isLyraConnection(RemoteDevice remoteDevice) {
        return remoteDevice.getExtras().getBoolean("connection_lyra");
    }

    public static boolean isGlobalOrSameAccountDevice(RemoteDevice remoteDevice) {
        return remoteDevice.getExtras().getBoolean("global_device") || remoteDevice.getExtras().getBoolean("sameAccount");
    }
}
