package com.xiaomi.xms.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, always later (never inline), so the order of posts is kept.
 */
public final class MainThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    public static boolean post(Runnable runnable) {
        return runnable != null && handler.post(runnable);
    }
}
