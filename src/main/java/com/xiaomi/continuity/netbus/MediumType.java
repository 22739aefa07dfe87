/*
 * Defines medium types as single bits of an int, so a set of media is a bitwise OR of them.
 * mergeType, appendType and subtractType combine and remove bits, and unmergeType splits a mask
 * back into single bits. name and getString turn those bits into readable text. getMainMediumType
 * collapses the IP-based Wi-Fi and Ethernet types to WIFI_LAN.
 */
package com.xiaomi.continuity.netbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public final class MediumType {
    /**
     * Equals (1 << 21) - 1, bits 0 through 20, which is exactly the 21 defined single-bit types
     * from BLUETOOTH (1) to WIFI_WLAN_ON_WIFI_AWARE (1 << 20).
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

    public static String getString(int types) {
        // Example: 65 splits into 1 and 64 and prints "[BLUETOOTH,WIFI_HOTSPOT]"; 0 or a negative
        // value throws from unmergeType.
        return getString(unmergeType(types));
    }

    public static int appendType(int types, int... added) {
        return mergeType(added) | types;
    }

    public static int getMainMediumType(int mediumType) {
        // WIFI_HOTSPOT2 also maps to WIFI_LAN here, although LinkAddress.CREATOR does not accept
        // it; any other value, including a mask, is returned unchanged.
        return (mediumType == WIFI_HOTSPOT || mediumType == WIFI_LAN || mediumType == WIFI_LAN_1 || mediumType == WIFI_LAN_2 || mediumType == ETHERNET || mediumType == WIFI_WLAN_ON_P2P || mediumType == WIFI_HOTSPOT2 || mediumType == WIFI_WLAN_ON_WIFI_AWARE) ? WIFI_LAN : mediumType;
    }

    /**
     * True when the two masks share any bit, not only when all of wanted is present.
     */
    public static boolean hasType(int types, int wanted) {
        return (types & wanted) != 0;
    }

    public static int mergeType(int... types) {
        // Null or empty yields NONE (0).
        if (types == null || types.length == 0) {
            return 0;
        }
        int merged = 0;
        for (int type : types) {
            merged |= type;
        }
        return merged;
    }

    public static String name(int type) {
        // Rejects any bit above bit 20. The chain below then accepts only a single defined bit, so
        // 0 and combinations such as 3 also throw.
        if ((ALL_MEDIUM_TYPES & type) != type) {
            throw new IllegalArgumentException("invalid type");
        }
        if (type == BLUETOOTH) {
            return "BLUETOOTH";
        }
        if (type == BLE) {
            return "BLE";
        }
        if (type == MDNS) {
            return "MDNS";
        }
        if (type == NFC) {
            return "NFC";
        }
        if (type == UWB) {
            return "UWB";
        }
        if (type == WIFI_P2P) {
            return "WIFI_P2P";
        }
        if (type == WIFI_HOTSPOT) {
            return "WIFI_HOTSPOT";
        }
        if (type == WIFI_LAN) {
            return "WIFI_LAN";
        }
        if (type == WIFI_LAN_1) {
            return "WIFI_LAN_1";
        }
        if (type == WIFI_LAN_2) {
            return "WIFI_LAN_2";
        }
        if (type == ULTRA_SOUND) {
            return "ULTRA_SOUND";
        }
        if (type == OUT_OF_BAND) {
            return "OUT_OF_BAND";
        }
        if (type == WIFI_AWARE) {
            return "WIFI_AWARE";
        }
        if (type == ETHERNET) {
            return "ETHERNET";
        }
        if (type == WIFI_WLAN_ON_P2P) {
            return "WIFI_WLAN_ON_P2P";
        }
        if (type == WIFI_HOTSPOT2) {
            return "WIFI_HOTSPOT2";
        }
        if (type == WIFI_RESTRICT) {
            return "WIFI_RESTRICT";
        }
        if (type == BLE_APPLE) {
            return "BLE_APPLE";
        }
        if (type == REMOTE) {
            return "REMOTE";
        }
        if (type == CELLULAR) {
            return "CELLULAR";
        }
        if (type == WIFI_WLAN_ON_WIFI_AWARE) {
            return "WIFI_WLAN_ON_WIFI_AWARE";
        }
        throw new IllegalArgumentException("invalid type");
    }

    public static int subtractType(int types, int... removed) {
        // Clears every bit present in removed; for example subtractType(7, 2) gives 7 & ~2 = 5.
        return types & (mergeType(removed) ^ (-1));
    }

    public static int[] unmergeType(int types) {
        ArrayList<Integer> bits = new ArrayList<>();
        // Bits above bit 20 are never examined, so they are dropped from the result without error.
        for (int bitIndex = 0; bitIndex < MAX_MEDIUM_TYPES; bitIndex++) {
            int bit = 1 << bitIndex;
            // Stops once the bit exceeds types, because no higher bit can be set in a positive
            // value.
            if (bit > types) {
                break;
            }
            if ((bit & types) == bit) {
                bits.add(Integer.valueOf(bit));
            }
        }
        if (!bits.isEmpty()) {
            return bits.stream().mapToInt(integer -> integer).toArray();
        }
        // Reached for 0 or any negative input, since the first bit already exceeds it.
        throw new IllegalArgumentException("invalid types, unmerge failed");
    }

    public static String getString(int[] types) {
        if (types == null || types.length == 0) {
            // Returns an empty string without brackets when there are no types.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int type : types) {
            // name throws on any entry that is not a single defined bit, so the whole call fails.
            sb.append(name(type));
            sb.append(",");
        }
        // Removes the trailing comma left by the loop; at least one name is always present at this
        // point.
        sb.setLength(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }
}
