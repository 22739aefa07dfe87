package com.xiaomi.xms.base;

import java.util.concurrent.Callable;

import app.util2.MiShareLogger;

/**
 * Calls that must not throw: an exception is logged and the fallback value is returned instead.
 */
public final class SafeExecutor {
    private SafeExecutor() {
    }

    public static <T> T call(Callable<T> callable, T fallback) {
        try {
            return callable.call();
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("SafeExecutor", "call error", e);
            return fallback;
        }
    }

    /**
     * Returns false when the runnable threw.
     */
    public static boolean run(Runnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("SafeExecutor", "run error", e);
            return false;
        }
    }
}
