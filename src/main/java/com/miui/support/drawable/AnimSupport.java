/*
 * Decides once, on first call, whether the device counts as lite, low-end or middle-end, and
 * returns that cached answer afterwards.
 */
package com.miui.support.drawable;

import device.DeviceFeatures;

public abstract class AnimSupport {
    private static Boolean supported;

    public static boolean isSupported() {
        if (supported == null) {
            supported = Boolean.valueOf(DeviceFeatures.isLiteDevice() || DeviceFeatures.isLowEndDevice() || DeviceFeatures.isMiddleEndDevice());
        }
        return supported.booleanValue();
    }
}
