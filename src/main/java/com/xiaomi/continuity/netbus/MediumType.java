package com.xiaomi.continuity.netbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public final class MediumType {
    /**
     * 2097151 is 2^21 - 1, the low 21 bits: one bit per type, from BLUETOOTH (bit 0) to
     * WIFI_WLAN_ON_WIFI_AWARE (bit 20).
     */
    public static final int ALL_MEDIUM_TYPES = 2097151;
    public static final int BLE = 2;
    public static final int BLE_APPLE = 131072;
    public static final int BLUETOOTH = 1;
    public static final int CELLULAR = 524288;
    public static final int ETHERNET = 8192;
    private static final int MAX_MEDIUM_TYPES = 21;
    public static final int MDNS = 4;
    private static final int MEDIUM_TYPE_MASK = 2097151;
    public static final int NFC = 8;
    public static final int NONE = 0;
    public static final int OUT_OF_BAND = 2048;
    public static final int REMOTE = 262144;
    public static final int ULTRA_SOUND = 1024;
    public static final int UWB = 16;
    public static final int WIFI_AWARE = 4096;
    public static final int WIFI_HOTSPOT = 64;
    public static final int WIFI_HOTSPOT2 = 32768;
    public static final int WIFI_LAN = 128;
    public static final int WIFI_LAN_1 = 256;
    public static final int WIFI_LAN_2 = 512;
    public static final int WIFI_P2P = 32;
    public static final int WIFI_RESTRICT = 65536;
    public static final int WIFI_WLAN_ON_P2P = 16384;
    public static final int WIFI_WLAN_ON_WIFI_AWARE = 1048576;

    @Retention(RetentionPolicy.SOURCE)
    public @interface AdvAndDiscMediumTypes {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionMediumTypes {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MediumTypes {
    }

    /**
     * Throws for 0 through unmergeType, and for any single bit that name() rejects.
     */
    public static String getString(int i) {
        return getString(unmergeType(i));
    }

    public static int appendType(int i, int... iArr) {
        return mergeType(iArr) | i;
    }

    /**
     * IP-style types, WIFI_HOTSPOT2 included, collapse to WIFI_LAN (128). Any other value, a
     * combined mask included, is returned unchanged.
     */
    public static int getMainMediumType(int i) {
        return (i == 64 || i == 128 || i == 256 || i == 512 || i == 8192 || i == 16384 || i == 32768 || i == 1048576) ? 128 : i;
    }

    /**
     * True when the two masks share any bit, not only when all of i2 is present.
     */
    public static boolean hasType(int i, int i2) {
        return (i & i2) != 0;
    }

    public static int mergeType(int... iArr) {
        if (iArr == null || iArr.length == 0) {
            return 0;
        }
        int i = 0;
        for (int i2 : iArr) {
            i |= i2;
        }
        return i;
    }

    public static String name(int i) {
        // Rejects bits outside the 21-bit range. Only single types pass the checks below, so a
        // combined mask such as 160 throws.
        if ((ALL_MEDIUM_TYPES & i) != i) {
            throw new IllegalArgumentException("invalid type");
        }
        if (i == 1) {
            return "BLUETOOTH";
        }
        if (i == 2) {
            return "BLE";
        }
        if (i == 4) {
            return "MDNS";
        }
        if (i == 8) {
            return "NFC";
        }
        if (i == 16) {
            return "UWB";
        }
        if (i == 32) {
            return "WIFI_P2P";
        }
        if (i == 64) {
            return "WIFI_HOTSPOT";
        }
        if (i == 128) {
            return "WIFI_LAN";
        }
        if (i == 256) {
            return "WIFI_LAN_1";
        }
        if (i == 512) {
            return "WIFI_LAN_2";
        }
        if (i == 1024) {
            return "ULTRA_SOUND";
        }
        if (i == 2048) {
            return "OUT_OF_BAND";
        }
        if (i == 4096) {
            return "WIFI_AWARE";
        }
        if (i == 8192) {
            return "ETHERNET";
        }
        if (i == 16384) {
            return "WIFI_WLAN_ON_P2P";
        }
        if (i == 32768) {
            return "WIFI_HOTSPOT2";
        }
        if (i == 65536) {
            return "WIFI_RESTRICT";
        }
        if (i == 131072) {
            return "BLE_APPLE";
        }
        if (i == 262144) {
            return "REMOTE";
        }
        if (i == 524288) {
            return "CELLULAR";
        }
        if (i == 1048576) {
            return "WIFI_WLAN_ON_WIFI_AWARE";
        }
        throw new IllegalArgumentException("invalid type");
    }

    public static int subtractType(int i, int... iArr) {
        // Clears the given bits: subtractType(160, 32) gives 128.
        return i & (mergeType(iArr) ^ (-1));
    }

    /**
     * Splits a mask into its single bits in ascending order: 160 gives [32, 128]. Zero or a
     * negative value yields no bits and throws.
     */
    public static int[] unmergeType(int i) {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i2 = 0; i2 < 21; i2++) {
            int i3 = 1 << i2;
            // Stops once the bit exceeds i, because no higher bit can be set in a positive value.
            if (i3 > i) {
                break;
            }
            if ((i3 & i) == i3) {
                arrayList.add(Integer.valueOf(i3));
            }
        }
        if (!arrayList.isEmpty()) {
            return arrayList.stream().mapToInt(integer -> integer).toArray();
        }
        throw new IllegalArgumentException("invalid types, unmerge failed");
    }

    public static String getString(int[] iArr) {
        if (iArr == null || iArr.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i : iArr) {
            sb.append(name(i));
            sb.append(",");
        }
        // Drops the trailing comma; the array is non-empty here, so at least one comma exists.
        sb.setLength(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }
}
