/*
 * Writes debug messages tagged MiuixHaptic, each with the caller's stack trace, when a system
 * property enables it.
 */
package app.haptic;

import android.util.Log;

import miuix.core.util.SystemProperties;

public abstract class HapticLog {
    /**
     * Read once when the class loads, so later changes to the property are not seen.
     */
    private static final boolean logEnabled = SystemProperties.getBoolean("log.miuix.haptic.enabled", false);

    public static void log(String content) {
        if (logEnabled) {
            Log.d("MiuixHaptic", content, new Throwable());
        }
    }
}
