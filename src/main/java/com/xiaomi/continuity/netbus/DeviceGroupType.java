/*
 * Packs a group type into the top 8 bits of an int device-info word, then reads or strips it
 * again, leaving the low 24 bits untouched.
 */
package com.xiaomi.continuity.netbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * device group type
 */
public final class DeviceGroupType {

  static final int OFFSET = 24;
  static final int MASK = 0xFF << OFFSET;

  public static final int NONE = 0;
  public static final int CORE = 0;
  public static final int MIWEAR = 1;

  @Retention(RetentionPolicy.SOURCE)
  public @interface DeviceGroupTypes{}

  /**
   * Example: group 1 with device info 0x00001234 gives 0x01001234; any old top byte in deviceInfo
   * is cleared first, and group bits above the low 8 are dropped by MASK.
   */
  public static int addDeviceGroupType(int deviceGroupType, int deviceInfo) {
    int groupType = deviceGroupType;
    groupType <<= OFFSET;
    groupType &= MASK;

    int deviceInfo2 = deviceInfo;
    deviceInfo2 &= (~MASK);

    return groupType | deviceInfo2;
  }

  public static int removeDeviceGroupType(int deviceInfo) {
    int result = deviceInfo;
    result &= (~MASK);
    return result;
  }

  public static int getDeviceGroupType(int deviceInfo) {
    int result = deviceInfo;
    result &= MASK;

    result >>= OFFSET;
    return result;
  }

  /**
   * NONE and CORE both equal 0, so 0 prints as "core"; other unlisted codes print as their decimal
   * value.
   */
  public static String toString(int deviceGroupType) {
    switch (deviceGroupType) {
      case CORE:
        return "core";
      case MIWEAR:
        return "miwear";
      default:
        return String.valueOf(deviceGroupType);
    }
  }
}
