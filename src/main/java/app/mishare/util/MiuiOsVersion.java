/*
 * Reads the OS version code system property once and answers version threshold checks against that
 * cached value.
 */
package app.mishare.util;

import miuix.core.util.SystemProperties;

public abstract class MiuiOsVersion {
    private static int cachedOsVersion;

    public static int getOsVersionCode() {
        // Zero means unread; a missing property caches -1, so it is not read again.
        if (cachedOsVersion == 0) {
            cachedOsVersion = SystemProperties.getInt("ro.mi.os.version.code", -1);
        }
        return cachedOsVersion;
    }

    public static boolean isOsVersionOne() {
        return getOsVersionCode() == 1;
    }

    public static boolean isOsVersionAtLeastTwo() {
        return getOsVersionCode() >= 2;
    }

    public static boolean isOsVersionAtLeastThree() {
        return getOsVersionCode() >= 3;
    }
}
