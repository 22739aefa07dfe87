/*
 * Decides whether the running app counts as the connectivity app: either its package name equals
 * the fixed connectivity package, or both the OS version check and a class-presence probe pass.
 */
package app.mishare.util;

import android.content.Context;

import miuix.animation.utils.LogUtils;

public abstract class AppPackageChecker {

    private static boolean isNewFramework() {
        try {
            // The only signal is whether this class loads, and nothing caches the answer, so every
            // call repeats the lookup and the debug log.
            Class.forName("com.miui.mishare.app.rom.adapter.SpacesItemDecor");
            LogUtils.debug("is new framework");
            return true;
        } catch (ClassNotFoundException e) {
            LogUtils.debug("is not new framework");
            return false;
        }
    }

    public static boolean isConnectivityPackage(String pkg) {
        return "com.miui.mishare.connectivity".equals(pkg);
    }

    public static boolean isConnectivityApp(Context context) {
        return isConnectivityPackage(context.getPackageName())
                || (MiuiOsVersion.isOsVersionAtLeastTwo() && isNewFramework());
    }

}
