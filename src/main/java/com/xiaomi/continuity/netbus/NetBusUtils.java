/*
 * Static helpers that report runtime features through ContinuityServiceManager, return fixed
 * service package and version values, and tell whether the app runs in a test setup.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.util.Log;

import com.xiaomi.continuity.ContinuityServiceManager;

public final class NetBusUtils {
    /**
     * Evaluated once at class load, so changing the log property later has no effect until the
     * process restarts.
     */
    private static final boolean mIsTestEnv;

    static {
        // Level 3 is Log.DEBUG.
        mIsTestEnv = Log.isLoggable("lyra.l1.demo", 3);
    }

    public static Boolean checkRuntimeSupportBleApple(Context context) {
        // Each call queries the service manager anew; results are not cached.
        return ContinuityServiceManager.getServiceManager(context).hasFeature("netbus.BLE.APPLE_BLE");
    }

    public static Boolean checkRuntimeSupportDiscAutoScan(Context context) {
        return ContinuityServiceManager.getServiceManager(context).hasFeature("netbus.DISC_AUTO_SCAN");
    }

    public static Boolean checkRuntimeSupportNetworkingUntrusted(Context context) {
        return ContinuityServiceManager.getServiceManager(context).hasFeature("network.UNTRUSTED");
    }

    public static int getBindServiceFlags() {
        return 0;
    }

    public static String getServicePackageName() {
        return "com.xiaomi.mi_connect_service";
    }

    public static int getVersionCode(Context context) {
        return 5000307;
    }

    public static String getVersionName() {
        return "5.0.307.10.0803132";
    }

    public static boolean isTestEnv(Context context) {
        String packageName = context.getPackageName();
        // Requires both the debug log flag and one of three listed packages; either alone returns
        // false.
        return mIsTestEnv && (packageName.equals("com.xiaomi.continuity.sample") || packageName.equals("com.lyra.l1manual") || packageName.equals("com.lyra.l1automatic"));
    }
}
