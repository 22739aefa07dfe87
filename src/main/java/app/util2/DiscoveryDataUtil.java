/*
 * Reads flags and a level from fixed byte positions in a discovery record's extend data, and
 * checks the medium type. Each reader returns a fixed default for a null record, null data or a
 * short array. For extend data {1, 0, 5}, flag 0 is set, flag 1 is not allowed, the level byte at
 * index 2 is above one, and getLevel returns 2 because index 3 is missing.
 */
package app.util2;

import com.xiaomi.continuity.netbus.DiscoveryData;
import com.xiaomi.continuity.netbus.MediumType;

public abstract class DiscoveryDataUtil {
    public static boolean isTargetMedium(DiscoveryData discoveryData) {
        return discoveryData != null && discoveryData.getMediumType() == MediumType.BLE_APPLE;
    }

    public static boolean isFlag1Allowed(DiscoveryData discoveryData) {
        byte[] extendData =
                discoveryData != null ? discoveryData.getExtendData() : null;
        return extendData == null || extendData.length < 2 || extendData[1] != 0;
    }

    public static boolean isFlag0Set(DiscoveryData discoveryData) {
        byte[] extendData =
                discoveryData != null ? discoveryData.getExtendData() : null;
        return (extendData == null || extendData.length < 1 || extendData[0] != 1) ? false
                : true;
    }

    public static boolean hasLevelAboveOne(DiscoveryData discoveryData) {
        byte[] extendData =
                discoveryData != null ? discoveryData.getExtendData() : null;
        // Java bytes are signed, so values 0x80 to 0xFF read as negative and never count as above
        // one.
        return (extendData == null || extendData.length < 3 || extendData[2] <= 1) ? false
                : true;
    }

    public static byte getLevel(DiscoveryData discoveryData) {
        byte[] extendData =
                discoveryData != null ? discoveryData.getExtendData() : null;
        if (extendData == null || extendData.length < 4) {
            return (byte) 2;
        }
        return extendData[3];
    }
}
