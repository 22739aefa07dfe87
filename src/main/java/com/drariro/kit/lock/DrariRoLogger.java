/*
 * Writes Android log lines whose tag is the process name, then a fixed marker, then the caller's
 * tag, with the format arguments expanded first. The prefix is computed once when the class loads:
 * from Application.getProcessName on API 28 and above, and by reflection below that. Callers use
 * log directly or one of the four level helpers, which pass no throwable.
 */
package com.drariro.kit.lock;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Objects;

public final class DrariRoLogger {

    public static final DrariRoLogger INSTANCE = new DrariRoLogger();

    public static final String LOG_PREFIX;

    static {
        final String currentProcessName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentProcessName = Application.getProcessName();
        } else {
            currentProcessName = currentProcessName();
        }
        // The reflective fallback returns "" on failure and never null. Only a null from
        // getProcessName gives the bare "new_drariro:" prefix.
        LOG_PREFIX = currentProcessName != null ? currentProcessName + ":new_drariro:"
                : "new_drariro:";
    }

    /**
     * Formats and emits one line at the given level; for example, tag "Lock" in a process named
     * "p" logs under "p:new_drariro:Lock". Levels outside the five handled cases, such as ASSERT,
     * are formatted but not written.
     */
    public static void log(int level, String tag, Throwable throwable,
            String formatString, Object... args) {
        // The do/while(false) lets the level check leave early with break instead of return.
        do {
            // Only VERBOSE is gated by isLoggable on "drariro_logger". DEBUG and above are always
            // emitted.
            if (level < Log.DEBUG && !Log.isLoggable("drariro_logger", level)) {
                break;
            }
            // A null format throws NullPointerException here, and bad or missing arguments throw
            // from String.format, both straight to the caller.
            Objects.requireNonNull(formatString);
            final String format = String.format(formatString, args);
            final String logTag = LOG_PREFIX + tag;
            switch (level) {
                case Log.ERROR:
                    Log.e(logTag, format, throwable);
                    break;
                case Log.WARN:
                    Log.w(logTag, format, throwable);
                    break;
                case Log.INFO:
                    Log.i(logTag, format, throwable);
                    break;
                case Log.DEBUG:
                    Log.d(logTag, format, throwable);
                    break;
                case Log.VERBOSE:
                    Log.v(logTag, format, throwable);
                    break;
            }
        } while (false);
    }

    public static void logDebug(String tag, String formatString, Object... args) {
        log(Log.DEBUG, tag, null, formatString, args);
    }

    public static void logError(String tag, String formatString, Object... args) {
        log(Log.ERROR, tag, null, formatString, args);
    }

    public static void logInfo(String tag, String formatString, Object... args) {
        log(Log.INFO, tag, null, formatString, args);
    }

    public static void logWarn(String tag, String formatString, Object... args) {
        log(Log.WARN, tag, null, formatString, args);
    }

    /**
     * Calls the static ActivityThread.currentProcessName by reflection; false keeps the class from
     * being initialised, and null is the receiver because the method is static. Any failure is
     * printed and yields an empty string.
     */
    private static String currentProcessName() {
        try {
            Method currentProcessNameMethod = Class.forName("android.app.ActivityThread",
                    false,
                    Application.class.getClassLoader()).getDeclaredMethod("currentProcessName");
            currentProcessNameMethod.setAccessible(true);
            Object result = currentProcessNameMethod.invoke(null);
            return result instanceof String ? ((String) result) : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
