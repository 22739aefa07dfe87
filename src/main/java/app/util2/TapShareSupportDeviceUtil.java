/*
 * Two separate checks for the tap share feature. isDeviceSupported accepts every non-international
 * build and, on international builds, only the device codenames in supportedDevices.
 * isTapShareFeatureEnabled asks a system feature resolver, found by reflection, for a boolean and
 * defaults to false.
 */
package app.util2;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import miui.os.Build;

public abstract class TapShareSupportDeviceUtil {
    private static final List<String> supportedDevices = Arrays.asList("klimt", "goya");

    public static boolean isDeviceSupported() {
        if (!Build.IS_INTERNATIONAL_BUILD) {
            MiShareLogger.info(
                    "TapShareSupportDeviceUtil",
                    "not internation rom, not need check white list!");
            return true;
        }
        MiShareLogger.info(
                "TapShareSupportDeviceUtil",
                "internation rom, check device support white list!");
        return supportedDevices.contains(Build.DEVICE);
    }

    public static boolean isTapShareFeatureEnabled() {
        boolean isTapShareFeatureEnabled = false;
        try {
            Class<?> clazz = Class.forName("miui.os.HyperOSCustFeatureResolve");
            Method declaredMethod =
                    clazz.getDeclaredMethod(
                            "getBoolean", String.class, Boolean.TYPE);
            declaredMethod.setAccessible(true);
            // The class object is passed as receiver, which Method.invoke ignores for a static
            // method. A null result fails unboxing with a NullPointerException, and the catch
            // below turns that into false like any other failure.
            isTapShareFeatureEnabled =
                    (Boolean)
                            declaredMethod.invoke(
                                    clazz, "mishare_support_tapshare", false);
            MiShareLogger.info(
                    "TapShareSupportDeviceUtil",
                    "current device support tapshare: " + isTapShareFeatureEnabled);
        } catch (Exception e) {
            MiShareLogger.warn(
                    "TapShareSupportDeviceUtil",
                    "get tapshare support devices failed!" + e);
        }
        return isTapShareFeatureEnabled;
    }
}
