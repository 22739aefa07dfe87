package com.miui.mishare.util;

import java.lang.reflect.Method;

import app.util2.MiShareLogger;
import miui.process.IForegroundInfoListener;

/**
 * Registers listeners for foreground app changes with the vendor process manager
 * (miui.process.ProcessManager), looked up at run time since it is part of the vendor framework.
 * Where the framework lacks it, registration fails, is logged, and reports false.
 */
public final class ForegroundMonitor {
    private static final String TAG = "ForegroundMonitor";
    private static final String PROCESS_MANAGER = "miui.process.ProcessManager";

    private ForegroundMonitor() {
    }

    public static boolean registerListener(IForegroundInfoListener.Stub listener) {
        return invoke("registerForegroundInfoListener", listener);
    }

    public static boolean unregisterListener(IForegroundInfoListener.Stub listener) {
        return invoke("unregisterForegroundInfoListener", listener);
    }

    private static boolean invoke(String methodName, IForegroundInfoListener listener) {
        if (listener == null) {
            return false;
        }
        try {
            Class<?> cls = Class.forName(PROCESS_MANAGER);
            Method method = cls.getMethod(methodName, IForegroundInfoListener.class);
            method.invoke(null, listener);
            return true;
        } catch (Throwable e) {
            MiShareLogger.warn(TAG, methodName + " failed: " + e);
            return false;
        }
    }
}
