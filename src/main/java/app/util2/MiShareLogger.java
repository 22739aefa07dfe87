package app.util2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import filelog.FileLogManager;
import logcore.LogConfig;
import logcore.LogLevel;

import java.lang.reflect.Field;

/**
 * Logs each message to logcat at once and writes it to file on the LogWrite thread. File writes
 * wait until setContext supplies a context.
 */
public class MiShareLogger {
    private static final boolean verboseEnabled =
            Log.isLoggable("MiShare:", 2);
    private static volatile Context appContext = null;
    private final HandlerThread logThread = new HandlerThread("LogWrite");
    private final Handler logHandler;
    private static final Object contextLock = new Object();

    private MiShareLogger() {
        this.logThread.start();
        this.logHandler = new Handler(logThread.getLooper());
        // Posted first, so it runs before any queued write. While it waits for a context, every
        // later write stays queued behind it in order.
        this.logHandler.post(
                () -> initLogWriter());
    }

    private static void writeDebug(String str, String str2) {
        // Runs only on logThread, after initLogWriter has returned.
        FileLogManager.getLogger(appContext).debug("MiShare:" + str, str2);
    }

    private static void writeDebugWithThrowable(String str, String str2, Throwable th) {
        FileLogManager.getLogger(appContext).debugWithThrowable("MiShare:" + str, str2, th);
    }

    private static void writeError(String str, String str2) {
        FileLogManager.getLogger(appContext).error("MiShare:" + str, str2);
    }

    private static void writeErrorWithThrowable(String str, String str2, Throwable th) {
        FileLogManager.getLogger(appContext).errorWithThrowable("MiShare:" + str, str2, th);
    }

    private static void writeInfo(String str, String str2) {
        FileLogManager.getLogger(appContext).info("MiShare:" + str, str2);
    }

    private static void writeInfoWithThrowable(String str, String str2, Throwable th) {
        FileLogManager.getLogger(appContext).infoWithThrowable("MiShare:" + str, str2, th);
    }

    private static void writeVerbose(String str, String str2) {
        FileLogManager.getLogger(appContext).verbose("MiShare:" + str, str2);
    }

    private static void writeWarn(String str, String str2) {
        FileLogManager.getLogger(appContext).warn("MiShare:" + str, str2);
    }

    private static void writeWarnWithThrowable(String str, String str2, Throwable th) {
        FileLogManager.getLogger(appContext).warnWithThrowable("MiShare:" + str, str2, th);
    }

    public static void debug(String str, String str2) {
        Log.d("MiShare:" + str, str2);
        getInstance().logHandler.post(
                () -> writeDebug(str, str2));
    }

    public static void debugWithThrowable(String str, String str2, Throwable th) {
        Log.d("MiShare:" + str, str2, th);
        getInstance()
                .logHandler.post(
                        () -> writeDebugWithThrowable(str, str2, th));
    }

    public static void warn(String str, String str2) {
        Log.w("MiShare:" + str, str2);
        getInstance().logHandler.post(
                () -> writeWarn(str, str2));
    }

    public static void warnWithThrowable(String str, String str2, Throwable th) {
        Log.w("MiShare:" + str, str2, th);
        getInstance()
                .logHandler.post(
                        () -> writeWarnWithThrowable(str, str2, th));
    }

    public static void error(String str, String str2) {
        Log.e("MiShare:" + str, str2);
        getInstance().logHandler.post(
                () -> writeError(str, str2));
    }

    public static void errorWithThrowable(String str, String str2, Throwable th) {
        Log.e("MiShare:" + str, str2, th);
        getInstance()
                .logHandler.post(
                        () -> writeErrorWithThrowable(str, str2, th));
    }

    public static void info(String str, String str2) {
        Log.i("MiShare:" + str, str2);
        getInstance().logHandler.post(
                () -> writeInfo(str, str2));
    }

    public static void infoWithThrowable(String str, String str2, Throwable th) {
        Log.i("MiShare:" + str, str2, th);
        getInstance()
                .logHandler.post(
                        () -> writeInfoWithThrowable(str, str2, th));
    }

    public static void verbose(String str, String str2) {
        // Only logcat output depends on the flag; the file always gets verbose lines.
        if (verboseEnabled) {
            Log.v("MiShare:" + str, str2);
        }
        getInstance().logHandler.post(
                () -> writeVerbose(str, str2));
    }

    private void initLogWriter() {
        // Double-checked under contextLock: if setContext already ran, no wait happens, so a
        // notify sent before this point is not lost.
        if (appContext == null) {
            synchronized (contextLock) {
                if (appContext == null) {
                    Log.i("MiShare:", "loggerInit waiting for context");
                    try {
                        // Blocks the LogWrite thread, and with it all file logging, until
                        // setContext notifies.
                        contextLock.wait();
                    } catch (InterruptedException e) {
                        Log.e("MiShare:", "wait context time out");
                    }
                }
            }
        }
        setMiuixLogVerbose();
    }

    /**
     * Sets both the app-context logger and the default logger to VERBOSE through reflection on
     * field "a". Any failure is logged and both levels stay as they were.
     */
    private void setMiuixLogVerbose() {
        try {
            Field declaredField = FileLogManager.Logger.class.getDeclaredField("a");
            declaredField.setAccessible(true);
            LogConfig logConfig = (LogConfig) declaredField.get(FileLogManager.getLogger(appContext));
            if (logConfig != null) {
                logConfig.setLevel(LogLevel.VERBOSE);
            }
            LogConfig defaultLogConfig = (LogConfig) declaredField.get(FileLogManager.getDefaultLogger());
            if (defaultLogConfig != null) {
                defaultLogConfig.setLevel(LogLevel.VERBOSE);
            }
        } catch (Exception e) {
            Log.e("MiShare:", "reflect miuix log error.", e);
        }
    }

    public static void setContext(Context context) {
        synchronized (contextLock) {
            appContext = context;
            // Wakes the log thread if initLogWriter is waiting.
            contextLock.notify();
            Log.i("MiShare:", "startup end");
        }
    }

    private static MiShareLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first logging call, and JVM class initialisation
     * makes the single instance thread-safe without locking.
     */
    private abstract static class InstanceHolder {
        private static final MiShareLogger INSTANCE = new MiShareLogger();
    }
}
