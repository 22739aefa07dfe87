/*
 * Static logging front end over android.util.Log that filters, formats and dispatches messages.
 * Each call to printLog passes a level filter (sLogLevel, bypassed by the debug flag), formats the
 * message, offers it to an optional ILogCallback that may consume it, and otherwise writes it to
 * the Android log at the matching priority. The level comes from the system setting named by KEY:
 * registerLogSettingObserver reads it once, and the content observer that init registers re-reads
 * it on each change and notifies the ILogSettingObserver. init must run before
 * registerLogSettingObserver, because the latter reads the setting through the stored context;
 * unInit removes the content observer.
 */
package com.xiaomi.continuity.netbus.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.IllegalFormatException;
import java.util.Objects;

public final class Log {
    /**
     * Used both as the Settings.System name that is read and as the last URI path segment that
     * onChange matches against.
     */
    private static final String KEY = "com.xiaomi.continuity.log";
    /**
     * Set by init; registerLogSettingObserver needs it to read the setting.
     */
    private static Context sContext = null;
    /**
     * When true, printLog skips the level filter and printMethod logs.
     */
    private static boolean sIsDebug = false;
    /**
     * Priorities are android.util.Log constants, where larger means more severe, so INFO lets
     * INFO, WARN and ERROR through.
     */
    private static int sLogLevel = android.util.Log.INFO;
    private static LogSettingContentObserver sLogSettingContentObserver = null;
    private static ILogSettingObserver sLogSettingObserver = null;
    private static ILogCallback sLogCallback = null;

    /**
     * Return true to consume the message; false lets printLog also write it to the Android log.
     */
    public interface ILogCallback {
        boolean onPrintLog(
                int level,
                String tag,
                String msg,
                Throwable tr
        );
    }

    public static class LogSettingContentObserver extends ContentObserver {
        private final Context mContext;
        public LogSettingContentObserver(Context context) {
            // A Handler on the main looper makes onChange run on the main thread.
            super(new Handler(Looper.getMainLooper()));
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only changes to KEY are acted on; other URIs delivered to this observer are ignored.
            String key = uri.getLastPathSegment();
            if (key != null && key.equals(KEY)) {
                String level = readSystemSetting(mContext, key);
                // An empty or removed setting leaves the current level and the observer untouched.
                if (!TextUtils.isEmpty(level)) {
                    setLogLevel(parseLogLevel(level));
                    ILogSettingObserver logSettingObserver = getLogSettingObserver();
                    if (logSettingObserver != null) logSettingObserver.onLogLevelChanged(getLogLevel());
                }
            }
        }
    }

    /**
     * Called with the new level both at registration and on each later setting change.
     */
    public interface ILogSettingObserver {
        void onLogLevelChanged(int level);
    }

    static String readSystemSetting(Context context, String key) {
        return getSystemSetting(context, key);
    }

    static int parseLogLevel(String levelStr) {
        return toLogLevel(levelStr);
    }

    public static void w(
            String tag,
            String msg,
            Object... args
    ) {
        printLog(android.util.Log.WARN, tag, null, msg, args);
    }

    public static void d(
            String tag,
            String msg,
            Object... args
    ) {
        printLog(android.util.Log.DEBUG, tag, null, msg, args);
    }

    public static void e(
            String tag,
            String format,
            Throwable tr,
            Object... args
    ) {
        printLog(android.util.Log.ERROR, tag, tr, format, args);
    }

    public static void w(
            String tag,
            Throwable tr
    ) {
        // The null format becomes an empty message, so only the throwable's stack trace carries
        // content.
        printLog(android.util.Log.WARN, tag, tr, null);
    }

    public static void e(
            String tag,
            String msg,
            Object... args
    ) {
        // With a null Throwable argument this resolves to the Throwable overload, so args are
        // forwarded unchanged and no trace is logged.
        e(tag, msg, null, args);
    }

    private Log() {}

    static int getLogLevel() {
        return sLogLevel;
    }

    static ILogSettingObserver getLogSettingObserver() {
        return Log.sLogSettingObserver;
    }

    static void setLogLevel(int level) {
        Log.sLogLevel = level;
    }

    public static void debugEnabled(boolean enabled) {
        Log.sIsDebug = enabled;
    }

    private static String formatString(
            String format,
            Object... args
    ) {
        if (format == null) return "";
        // Without arguments the text is not passed to String.format, so a plain message such as
        // "100%" is logged as is.
        if (args != null && args.length != 0) {
            try {
                return String.format(format, args);
            } catch (IllegalFormatException exception) {
                // A pattern that does not fit its arguments, e.g. "%d" with "x", throws a subclass
                // of IllegalFormatException; the raw pattern is logged instead of failing.
                return format;
            }
        }
        return format;
    }

    private static String getSystemSetting(Context context, String key) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(key);
        return Settings.System.getString(context.getContentResolver(), key);
    }

    public static void i(
            String tag,
            String msg,
            Object... args
    ) {
        printLog(android.util.Log.INFO, tag, null, msg, args);
    }

    public static void init(Context context) {
        Objects.requireNonNull(context);
        // The application context is kept so the static field does not hold a shorter-lived
        // context such as an Activity.
        Log.sContext = context.getApplicationContext();
        // The observer instance is created once and reused if init is called again.
        Log.registerSettingsObserver(Log.sContext);
    }

    public static boolean isDebug() {
        return sIsDebug;
    }

    public static void printLog(
            int level,
            String tag,
            Throwable tr,
            String format,
            Object... args
    ) {
        // Example: a DEBUG (3) message with sLogLevel INFO (4) is dropped unless sIsDebug is set.
        if (Log.sIsDebug || level >= Log.sLogLevel) {
            if (tag == null) tag = "";
            format = formatString(format, args);
            // A callback returning true suppresses output to the Android log.
            if (Log.sLogCallback == null || !Log.sLogCallback.onPrintLog(level, tag, format, tr)) {
                // Only these five priorities are written; any other level value produces no
                // output.
                switch (level) {
                    case android.util.Log.VERBOSE:
                        if (tr == null) {
                            android.util.Log.v(tag, format);
                        } else {
                            android.util.Log.v(tag, format, tr);
                        }
                        break;
                    case android.util.Log.DEBUG:
                        if (tr == null) {
                            android.util.Log.d(tag, format);
                        } else {
                            android.util.Log.d(tag, format, tr);
                        }
                        break;
                    case android.util.Log.INFO:
                        if (tr == null) {
                            android.util.Log.i(tag, format);
                        } else {
                            android.util.Log.i(tag, format, tr);
                        }
                        break;
                    case android.util.Log.WARN:
                        if (tr == null) {
                            android.util.Log.w(tag, format);
                        } else {
                            android.util.Log.w(tag, format, tr);
                        }
                        break;
                    case android.util.Log.ERROR:
                        if (tr == null) {
                            android.util.Log.e(tag, format);
                        } else {
                            android.util.Log.e(tag, format, tr);
                        }
                        break;
                }
            }
        }
    }

    public static void printMethod(String tag) {
        if (isDebug()) {
            // Frame 0 is printMethod itself, so frame 1 is its caller; a call from onCreate logs
            // "onCreate()".
            String method = new Throwable().getStackTrace()[1].getMethodName() + "()";
            d(tag, method);
        }
    }

    public static void registerLogCallback(ILogCallback callback) {
        // Replaces any previous callback; passing null restores plain Android logging.
        sLogCallback = callback;
    }

    public static void registerLogSettingObserver(ILogSettingObserver logSettingObserver) {
        Log.sLogSettingObserver = logSettingObserver;
        if (logSettingObserver != null) {
            // Throws NullPointerException if init has not set sContext yet.
            String levelStr = getSystemSetting(Log.sContext, KEY);
            if (!TextUtils.isEmpty(levelStr)) {
                int level = toLogLevel(levelStr);
                // Applies the stored level at once, so callers need not wait for a setting change.
                Log.sLogLevel = level;
                Log.sLogSettingObserver.onLogLevelChanged(level);
            }
        }
    }

    private static void registerSettingsObserver(Context context) {
        if (Log.sLogSettingContentObserver == null) {
            Log.sLogSettingContentObserver = new LogSettingContentObserver(context);
        }
        // With notifyForDescendants false, only this exact setting URI triggers onChange.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(KEY), false, Log.sLogSettingContentObserver
        );
    }

    private static int toLogLevel(String levelStr) {
        if (TextUtils.isEmpty(levelStr)) {
            return android.util.Log.INFO;
        }
        // 转换为小写
        levelStr = levelStr.toLowerCase();
        switch (levelStr) {
            case "verbose":
                return android.util.Log.VERBOSE;
            case "debug":
                return android.util.Log.DEBUG;
            case "info":
                return android.util.Log.INFO;
            case "warn":
                return android.util.Log.WARN;
            case "error":
                return android.util.Log.ERROR;
            // Unknown names, e.g. "trace", fall back to INFO.
            default:
                return android.util.Log.INFO;
        }
    }

    public static void unInit(Context context) {
        Objects.requireNonNull(context);
        // sLogLevel keeps its last value after this; a later init creates and registers a new
        // observer.
        unRegisterSettingsObserver(context);
    }

    private static void unRegisterSettingsObserver(Context context) {
        if (Log.sLogSettingContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(Log.sLogSettingContentObserver);
            Log.sLogSettingContentObserver = null;
        }
    }

    public static void v(
            String tag,
            String msg,
            Object... args
    ) {
        printLog(android.util.Log.VERBOSE, tag, null, msg, args);
    }
}
