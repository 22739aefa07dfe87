/*
 * Reports whether the build's device name equals one fixed string, checked once at class load.
 */
package com.miui.mishare;

import miui.os.Build;

public abstract class OdinDeviceUtils {
    private static final boolean isOdin = "odin".equals(Build.DEVICE);

    public static boolean isOdin() {
        return isOdin;
    }

}
