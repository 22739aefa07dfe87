/*
 * Logs each message twice: at once to logcat with a "MiShare:" tag prefix, and later to a file
 * logger on a dedicated "LogWrite" handler thread. The singleton is created on the first log call.
 * Its constructor posts initLogWriter as that thread's first task, and this task blocks the thread
 * until setContext supplies a Context. Every file write queued before then waits, and the writes
 * then run in order with the context set. Logcat output is never held up by this wait.
 */
package app.util2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import filelog.FileLogManager;
import logcore.LogConfig;
import logcore.LogLevel;

import java.lang.reflect.Field;

public class MiShareLogger {
    /**
     * Computed once at class load; 2 is Log.VERBOSE, so verbose logcat output follows the system
     * log property as it was at that moment.
     */
    private static final boolean verboseEnabled =
            Log.isLoggable("MiShare:", 2);
    /**
     * Written under contextLock by setContext and read without the lock on the writer thread;
     * volatile makes the new value visible there.
     */
    private static volatile Context appContext = null;
    private final HandlerThread logThread = new HandlerThread("LogWrite");
    private final Handler logHandler;
    private static final Object contextLock = new Object();

    /**
     * Posting initLogWriter here, before any caller can post, makes it run ahead of every queued
     * write on the single-threaded handler.
     */
    private MiShareLogger() {
        this.logThread.start();
        this.logHandler = new Handler(logThread.getLooper());
        this.logHandler.post(
                () -> initLogWriter());
    }

    private static void writeDebug(String tag, String msg) {
        FileLogManager.getLogger(appContext).debug("MiShare:" + tag, msg);
    }

    private static void writeDebugWithThrowable(String tag, String msg, Throwable tr) {
        FileLogManager.getLogger(appContext).debugWithThrowable("MiShare:" + tag, msg, tr);
    }

    private static void writeError(String tag, String msg) {
        FileLogManager.getLogger(appContext).error("MiShare:" + tag, msg);
    }

    private static void writeErrorWithThrowable(String tag, String msg, Throwable tr) {
        FileLogManager.getLogger(appContext).errorWithThrowable("MiShare:" + tag, msg, tr);
    }

    private static void writeInfo(String tag, String msg) {
        FileLogManager.getLogger(appContext).info("MiShare:" + tag, msg);
    }

    private static void writeInfoWithThrowable(String tag, String msg, Throwable tr) {
        FileLogManager.getLogger(appContext).infoWithThrowable("MiShare:" + tag, msg, tr);
    }

    private static void writeVerbose(String tag, String msg) {
        FileLogManager.getLogger(appContext).verbose("MiShare:" + tag, msg);
    }

    private static void writeWarn(String tag, String msg) {
        FileLogManager.getLogger(appContext).warn("MiShare:" + tag, msg);
    }

    private static void writeWarnWithThrowable(String tag, String msg, Throwable tr) {
        FileLogManager.getLogger(appContext).warnWithThrowable("MiShare:" + tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        Log.d("MiShare:" + tag, msg);
        getInstance().logHandler.post(
                () -> writeDebug(tag, msg));
    }

    public static void debugWithThrowable(String tag, String msg, Throwable tr) {
        Log.d("MiShare:" + tag, msg, tr);
        getInstance()
                .logHandler.post(
                        () -> writeDebugWithThrowable(tag, msg, tr));
    }

    public static void warn(String tag, String msg) {
        Log.w("MiShare:" + tag, msg);
        getInstance().logHandler.post(
                () -> writeWarn(tag, msg));
    }

    public static void warnWithThrowable(String tag, String msg, Throwable tr) {
        Log.w("MiShare:" + tag, msg, tr);
        getInstance()
                .logHandler.post(
                        () -> writeWarnWithThrowable(tag, msg, tr));
    }

    public static void error(String tag, String msg) {
        Log.e("MiShare:" + tag, msg);
        getInstance().logHandler.post(
                () -> writeError(tag, msg));
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        Log.e("MiShare:" + tag, msg, tr);
        getInstance()
                .logHandler.post(
                        () -> writeErrorWithThrowable(tag, msg, tr));
    }

    public static void info(String tag, String msg) {
        Log.i("MiShare:" + tag, msg);
        getInstance().logHandler.post(
                () -> writeInfo(tag, msg));
    }

    public static void infoWithThrowable(String tag, String msg, Throwable tr) {
        Log.i("MiShare:" + tag, msg, tr);
        getInstance()
                .logHandler.post(
                        () -> writeInfoWithThrowable(tag, msg, tr));
    }

    /**
     * Unlike the other levels, logcat output here depends on verboseEnabled, but the file write is
     * queued in every case.
     */
    public static void verbose(String tag, String msg) {
        if (verboseEnabled) {
            Log.v("MiShare:" + tag, msg);
        }
        getInstance().logHandler.post(
                () -> writeVerbose(tag, msg));
    }

    /**
     * Double-checked, so the lock is skipped once a context exists, and the wait is skipped if
     * setContext already ran. If the wait is interrupted, execution goes on with appContext
     * possibly still null, and the queued writes pass that value to getLogger.
     */
    private void initLogWriter() {
        if (appContext == null) {
            synchronized (contextLock) {
                if (appContext == null) {
                    Log.i("MiShare:", "loggerInit waiting for context");
                    try {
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
     * Reads the private field "a" of FileLogManager.Logger as a LogConfig and sets it to VERBOSE
     * for both the context logger and the default logger, so file logs keep every level. Any
     * reflection failure is logged and ignored, and the levels stay as they were.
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

    /**
     * May run before or after the logger exists. notify wakes the waiting writer thread; a call
     * with no waiter still leaves appContext set, so initLogWriter skips its wait. A later call
     * replaces the context.
     */
    public static void setContext(Context context) {
        synchronized (contextLock) {
            appContext = context;
            contextLock.notify();
            Log.i("MiShare:", "startup end");
        }
    }

    private static MiShareLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM initializes INSTANCE, and so starts the log thread, only on the first getInstance
     * call, with no explicit locking.
     */
    private abstract static class InstanceHolder {
        private static final MiShareLogger INSTANCE = new MiShareLogger();
    }
}
