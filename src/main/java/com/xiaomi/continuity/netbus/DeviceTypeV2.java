/*
 * Defines device types as int constants, each with a lowercase name, and converts between the two.
 * A static map from code to name drives both directions: toString looks a code up, and fromString
 * scans the entries for a matching name. The DeviceTypes annotation restricts annotated ints to
 * these constants at compile time, and getDeviceGroupType hands a type on to DeviceGroupType.
 */
package com.xiaomi.continuity.netbus;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public final class DeviceTypeV2 {

    /**
     * Codes 0 to 19 match the ordinals of the DeviceType enum. Code 20 has no constant, so
     * toString(20) gives "unknown".
     */
    public static final int NONE = 0;

    public static final int PHONE = 1;

    public static final int PAD = 2;

    public static final int TV = 3;

    public static final int PC = 4;

    public static final int SOUND = 5;

    public static final int VELA_WEAR = 6;

    public static final int VELA_SOUND = 7;

    public static final int MI_AUTOMOTIVE = 8;

    public static final int ROUTER = 9;

    public static final int CAMERA = 10;

    public static final int IPHONE = 11;

    public static final int IPAD = 12;

    public static final int IMAC = 13;

    public static final int MACBOOK = 14;

    public static final int MAC_STUDIO = 15;

    public static final int MAC_MINI = 16;

    public static final int MAC_PRO = 17;

    public static final int GLASSES = 18;

    // 手表
    public static final int WATCH = 19;

    public static final int OTHER_PC = 21;

    // MiWear标准设备类型定义
    public static final int MIWEAR_BLE_BAND = 0x01000001;
    public static final int MIWEAR_BLE_WATCH = 0x01000002;
    public static final int MIWEAR_DUAL_BAND = 0x01000003;
    public static final int MIWEAR_DUAL_WATCH = 0x01000004;

    /**
     * Every constant has exactly one entry here and every name is distinct, which lets fromString
     * return a single code. A new constant needs an entry in this map, or it prints as "unknown"
     * and cannot be parsed.
     */
    private static final Map<Integer, String> mDeviceTypeDescMap = new HashMap<Integer, String>() {
        {
            put(NONE, "none");
            put(PHONE, "phone");
            put(PAD, "pad");
            put(TV, "tv");
            put(PC, "pc");
            put(SOUND, "sound");
            put(VELA_WEAR, "vela_wear");
            put(VELA_SOUND, "vela_sound");
            put(MI_AUTOMOTIVE, "mi_automotive");
            put(ROUTER, "router");
            put(CAMERA, "camera");
            put(IPHONE, "iphone");
            put(IPAD, "ipad");
            put(IMAC, "imac");
            put(MACBOOK, "macbook");
            put(MAC_STUDIO, "mac_studio");
            put(MAC_MINI, "mac_mini");
            put(MAC_PRO, "mac_pro");
            put(GLASSES, "glasses");
            put(WATCH, "watch");
            put(OTHER_PC, "other_pc");
            // MiWear设备
            put(MIWEAR_BLE_BAND, "miwear_ble_band");
            put(MIWEAR_BLE_WATCH, "miwear_ble_watch");
            put(MIWEAR_DUAL_BAND, "miwear_dual_band");
            put(MIWEAR_DUAL_WATCH, "miwear_dual_watch");
        }
    };

    @IntDef({
            NONE,
            PHONE,
            PAD,
            TV,
            PC,
            SOUND,
            VELA_WEAR,
            VELA_SOUND,
            MI_AUTOMOTIVE,
            ROUTER,
            CAMERA,
            IPHONE,
            IPAD,
            IMAC,
            MACBOOK,
            MAC_STUDIO,
            MAC_MINI,
            MAC_PRO,
            GLASSES,
            WATCH,
            OTHER_PC,
            MIWEAR_BLE_BAND,
            MIWEAR_BLE_WATCH,
            MIWEAR_DUAL_BAND,
            MIWEAR_DUAL_WATCH
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceTypes {
    }

    /**
     * Matching ignores case because the input is lower-cased first, so "PHONE" becomes "phone" and
     * returns 1. A null input and any name not in the map both give NONE, the same result as
     * "none".
     */
    public static int fromString(String desc) {
        if (desc == null) {
            return NONE;
        }

        String tmpDesc = desc.toLowerCase();
        // The match is a linear scan over the map values, because the map is keyed by code and not
        // by name.
        for (Map.Entry<Integer, String> entry : mDeviceTypeDescMap.entrySet()) {
            if (tmpDesc.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return NONE;
    }

    /**
     * Any code outside the map, including 20 and negative values, gives "unknown" rather than
     * null.
     */
    public static String toString(int type) {
        String desc = mDeviceTypeDescMap.get(type);
        if (desc == null) {
            return "unknown";
        }
        return desc;
    }

    @DeviceGroupType.DeviceGroupTypes
    public static int getDeviceGroupType(@DeviceTypeV2.DeviceTypes int deviceType) {
        return DeviceGroupType.getDeviceGroupType(deviceType);
    }
}
