package com.xiaomi.xms.base;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named thread of its own for delayed work. After quit, nothing more runs on it, including tasks
 * still waiting.
 */
public class DelayedTask {
    private final HandlerThread thread;
    private final Handler handler;

    public DelayedTask(String name) {
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return this.handler.postDelayed(runnable, delayMillis);
    }

    public void quit() {
        this.handler.removeCallbacksAndMessages(null);
        this.thread.quitSafely();
    }
}
