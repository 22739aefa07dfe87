package com.xiaomi.continuity.netbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * device info masks
 */
public final class DeviceInfoMask {
    /**
     * DEVICE_NONE is the empty mask. Each flag after it is a single distinct bit, so flags combine
     * with OR and are tested with AND.
     */
    public static final int DEVICE_NONE = 0x0000;

    /** device-name, see {@link DeviceInfo#getDeviceName()} */
    public static final int DEVICE_NAME = 0x0001;

    /** device-account, see {@link DeviceInfo#getUidHash()} */
    public static final int DEVICE_ACCOUNT = 0x0002;

    /** device-group id, see {@link DeviceInfo#getGroupId()} */
    public static final int DEVICE_GROUP = 0x0004;

    /** device-nogroup id, see {@link DeviceInfo#getNoGroupId()} */
    public static final int DEVICE_NO_GROUP = 0x0008;

    /**
     * device discovery mediums, see {@link DeviceInfo#getDiscoveryMediumTypes()}.
     **/
    public static final int DEVICE_DISCOVERY_MEDIUMS = 0x0010;

    /**
     * device connection mediums, see {@link DeviceInfo#getConnectMediumTypes()}.
     **/
    public static final int DEVICE_CONNECTION_MEDIUMS = 0x0020;

    /** realtime mdns found */
    public static final int DEVICE_MDNS_REALTIME_FOUND = 0x0040;

    /** realtime ble found */
    public static final int DEVICE_BLE_REALTIME_FOUND = 0x0080;

    /** device wifi capabilities */
    public static final int DEVICE_WIFI_CAPABILITIES = 0x0100;

    /** device screen state */
    public static final int DEVICE_SCREEN_STATE = 0x0200;

    /** device link address mediums */
    public static final int DEVICE_LINK_ADDRESS_MEDIUMS = 0x0400;

    /** device position & range & gear */
    public static final int DEVICE_POSITION_RANGE_GEAR = 0x0800;

    /** device wifi switch */
    public static final int DEVICE_WIFI_SWITCH = 0x1000;

    /** device wifi connect status */
    public static final int DEVICE_WIFI_CONNECT_STATUS = 0x2000;

    /** device ble switch */
    public static final int DEVICE_BLE_SWITCH = 0x4000;

    /** device lyra switch */
    public static final int DEVICE_LYRA_SWITCH = 0x8000;

    /** device auto-scan found again */
    public static final int DEVICE_AUTO_SCAN_FOUND_AGAIN = 0x10000;

    /** realtime wifi aware found */
    public static final int DEVICE_WIFI_AWARE_REALTIME_FOUND = 0x20000;

    private static final int DEVICE_INFO_TYPE_MASK = 0x3FFFF;

    /**
     * max number of device info types
     */
    private static final int MAX_DEVICE_INFO_TYPES = 18;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceInfoMasks {}

    /**
     * get type name.
     *
     * @param mask device info mask type
     * @return type names
     */
    public static String getString(@DeviceInfoMask.DeviceInfoMasks int mask) {
        // Splits the mask into single bits and names each one; a mask of 0 gives an empty string.
        return getString(DeviceInfoMask.unmergeType(mask));
    }

    /**
     * get type array name string
     *
     * @param types device info mask types, {@link DeviceInfoMask#unmergeType(int)}
     * @return types name string
     */
    public static String getString(@DeviceInfoMask.DeviceInfoMasks
                                           int[] types) {
        // Null or empty input gives "" rather than "[]".
        if (null == types || types.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int type: types) {
            sb.append(DeviceInfoMask.name(type));
            sb.append(",");
        }
        // Drops the trailing comma, which exists because the loop ran at least once. Example:
        // {0x1, 0x4} gives "[DEVICE-NAME,GROUP]".
        sb.setLength(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }

    /**
     * append some types to a device info mask
     *
     * @param mask device info mask
     * @param types device info mask types
     * @return merged device info masks
     */
    public static int appendType(@DeviceInfoMask.DeviceInfoMasks int mask,
                                 @DeviceInfoMask.DeviceInfoMasks int ...types) {
        // With no types, the mask comes back unchanged.
        return mask | DeviceInfoMask.mergeType(types);
    }

    /**
     * subtract some types from a device info mask
     *
     * @param mask device info masks
     * @param types device info mask types
     * @return device info mask
     */
    public static int subtractType(@DeviceInfoMask.DeviceInfoMasks int mask,
                                   @DeviceInfoMask.DeviceInfoMasks int ...types) {
        // Clears every bit that is set in any of the types; with no types, the mask is unchanged.
        return mask & (~DeviceInfoMask.mergeType(types));
    }

    /**
     * find whether device info mask has a device type
     *
     * @param deviceInfoMask device info mask
     * @param deviceInfoMaskType device info mask type
     * @return true if found; false if not
     */
    public static boolean hasType(@DeviceInfoMask.DeviceInfoMasks
                                          int deviceInfoMask,
                                  @DeviceInfoMask.DeviceInfoMasks
                                          int deviceInfoMaskType) {
        // True when any bit is shared, so a multi-bit second argument means "any of", not "all
        // of". Example: hasType(0x5, 0x6) is true.
        return (deviceInfoMask & deviceInfoMaskType) != 0;
    }

    /**
     * merge type(s) into mask.
     *
     * @param types device info mask types
     * @return merged mask
     */
    public static int mergeType(@DeviceInfoMask.DeviceInfoMasks int ...types) {
        // An explicit null array counts as no types. Repeated types are harmless because OR-ing a
        // bit twice changes nothing.
        if (null == types || types.length == 0) {
            return DeviceInfoMask.DEVICE_NONE;
        }
        int mask = DeviceInfoMask.DEVICE_NONE;
        for (int type: types) {
            mask |= type;
        }
        return mask;
    }

    /**
     * unmerge mask into type(s)
     *
     * @param mask device info mask
     * @return array of device info mask types
     */
    public static int[] unmergeType(@DeviceInfoMask.DeviceInfoMasks int mask) {
        final ArrayList<Integer> list = new ArrayList<>();
        // Visits bits from the lowest upward and stops at the first bit greater than mask.
        // Example: 0x25 gives {0x1, 0x4, 0x20}.
        for (int i = 0; i < DeviceInfoMask.MAX_DEVICE_INFO_TYPES; i++) {
            int type = 1 << i;
            if (type > mask) {
                break;
            }
            if ((type & mask) == type) {
                list.add(type);
            }
        }
        if (list.isEmpty()) {
            return new int[0];
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * name of device info mask type
     *
     * @param type device info mask type
     * @return name
     */
    public static String name(@DeviceInfoMask.DeviceInfoMasks int type) {
        // Rejects values with bits outside DEVICE_INFO_TYPE_MASK. The switch then rejects 0 and
        // any combined value such as 0x3.
        if ((DeviceInfoMask.DEVICE_INFO_TYPE_MASK & type) != type) {
            throw new IllegalArgumentException("invalid type");
        }
        String name;
        switch (type) {
            case DeviceInfoMask.DEVICE_NAME -> name = "DEVICE-NAME";
            case DeviceInfoMask.DEVICE_GROUP -> name = "GROUP";
            case DeviceInfoMask.DEVICE_NO_GROUP -> name = "NO-GROUP";
            case DeviceInfoMask.DEVICE_DISCOVERY_MEDIUMS -> name = "DISC_MEDIUMS";
            case DeviceInfoMask.DEVICE_CONNECTION_MEDIUMS -> name = "CONNECT_MEDIUMS";
            case DeviceInfoMask.DEVICE_BLE_REALTIME_FOUND -> name = "RT-BLE";
            case DeviceInfoMask.DEVICE_MDNS_REALTIME_FOUND -> name = "RT-MDNS";
            case DeviceInfoMask.DEVICE_WIFI_CAPABILITIES -> name = "WIFI_CAPABILITIES";
            case DeviceInfoMask.DEVICE_ACCOUNT -> name = "ACCOUNT";
            case DeviceInfoMask.DEVICE_SCREEN_STATE -> name = "SCREEN_STATE";
            case DeviceInfoMask.DEVICE_LINK_ADDRESS_MEDIUMS -> name = "LINK_ADDRESS_MEDIUMS";
            case DeviceInfoMask.DEVICE_POSITION_RANGE_GEAR -> name = "POSITION_RANGE_GEAR";
            case DeviceInfoMask.DEVICE_WIFI_SWITCH -> name = "WIFI_SWITCH";
            case DeviceInfoMask.DEVICE_WIFI_CONNECT_STATUS -> name = "WIFI_CONNECT_STATUS";
            case DeviceInfoMask.DEVICE_BLE_SWITCH -> name = "BLE_SWITCH";
            case DeviceInfoMask.DEVICE_LYRA_SWITCH -> name = "LYRA_SWITCH";
            case DeviceInfoMask.DEVICE_AUTO_SCAN_FOUND_AGAIN -> name = "AUTO_SCAN_FOUND_AGAIN";
            case DeviceInfoMask.DEVICE_WIFI_AWARE_REALTIME_FOUND -> name = "RT-WIFI-AWARE";
            default -> throw new IllegalArgumentException("invalid type");
        }
        return name;
    }
}
