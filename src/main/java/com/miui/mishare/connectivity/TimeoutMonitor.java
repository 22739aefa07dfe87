/*
 * Runs one-shot, token-keyed timeouts: schedule arms or re-arms a deadline, cancel drops it, and
 * fireNow runs it early. All bookkeeping happens as messages on one background HandlerThread, with
 * one TimeoutHandler per token, while the action itself is posted to the main thread. An entry
 * leaves both maps once its timeout fires, is cancelled or is run early.
 */
package com.miui.mishare.connectivity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class TimeoutMonitor {
    private Handler mainHandler;
    /**
     * Maps a token to its TimeoutHandler, which is how cancel and fireNow find that token's queue.
     */
    private final ConcurrentHashMap handlers = new ConcurrentHashMap();
    /**
     * Maps a token to its pending action. Taking the action out of this map is what lets a timeout
     * run at most once.
     */
    private final ConcurrentHashMap runnables = new ConcurrentHashMap();
    private HandlerThread thread = new HandlerThread("TimeoutMonitor");

    /**
     * INSTANCE is built on the first getInstance call, and JVM class initialization makes that
     * happen only once.
     */
    private abstract static class InstanceHolder {
        private static final TimeoutMonitor INSTANCE = new TimeoutMonitor();

        private InstanceHolder() {
        }
    }

    /**
     * Bound to one token and run on the monitor thread's looper, so the messages for that token
     * are handled one at a time, in order.
     */
    private class TimeoutHandler extends Handler {
        private Object token;

        private TimeoutHandler(Object boundToken) {
            // The constructor of TimeoutMonitor starts the thread first, so its looper exists
            // here.
            super(TimeoutMonitor.this.thread.getLooper());
            this.token = boundToken;
        }

        // 1: (re)arm, 2: timed out, 3: cancel, 4: fire now
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Object[] arm = (Object[]) msg.obj;
                    long fireTime = ((Long) arm[0]).longValue();
                    // An earlier cancel may have dropped this token's entries, so restore them.
                    TimeoutMonitor.this.handlers.put(this.token, this);
                    TimeoutMonitor.this.runnables.put(this.token, arm[1]);
                    // Dropping a pending timeout makes a reschedule replace the old deadline
                    // instead of adding a second one.
                    removeMessages(2);
                    sendMessageAtTime(obtainMessage(2), fireTime);
                    break;
                case 2:
                    // If the action was already cancelled or run, nothing is posted.
                    Runnable timeoutAction = (Runnable) TimeoutMonitor.this.runnables.remove(this.token);
                    if (timeoutAction != null) {
                        // The action runs on the main thread, not on the monitor thread.
                        TimeoutMonitor.this.mainHandler.post(timeoutAction);
                    }
                    TimeoutMonitor.this.handlers.remove(this.token);
                    break;
                case 3:
                    TimeoutMonitor.this.runnables.remove(this.token);
                    removeMessages(2);
                    TimeoutMonitor.this.handlers.remove(this.token);
                    break;
                case 4:
                    Runnable firedAction = (Runnable) TimeoutMonitor.this.runnables.remove(this.token);
                    if (firedAction != null) {
                        TimeoutMonitor.this.mainHandler.post(firedAction);
                    }
                    // Removing the queued timeout keeps the action from also running at the
                    // original deadline.
                    removeMessages(2);
                    TimeoutMonitor.this.handlers.remove(this.token);
                    break;
            }
            TextUtils.isEmpty("");
        }
    }

    public static TimeoutMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TimeoutMonitor() {
        this.thread.start();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        this.thread.quit();
        super.finalize();
    }

    public void schedule(Object token, long delayMillis, Runnable action) {
        // Reuses the token's existing handler so that arm, cancel and fire messages for one token
        // share a single ordered queue.
        TimeoutHandler handler = (TimeoutHandler) this.handlers.get(token);
        if (handler == null) {
            handler = new TimeoutHandler(token);
            this.handlers.put(token, handler);
        }
        this.runnables.put(token, action);
        // The deadline is absolute uptime: a 3000 ms delay at uptime 10000 fires at 13000, however
        // long the message waits in the queue. Sent in order, it is handled after any cancel
        // or fireNow already queued for this token.
        handler.obtainMessage(1, new Object[]{Long.valueOf(SystemClock.uptimeMillis() + delayMillis), action}).sendToTarget();
    }

    /**
     * Does nothing for a token without a handler, for example after its timeout has already fired
     * or been cancelled.
     */
    public void fireNow(Object token) {
        TimeoutHandler handler = (TimeoutHandler) this.handlers.get(token);
        if (handler != null) {
            handler.obtainMessage(4).sendToTarget();
        }
    }

    /**
     * Like fireNow, a token with no handler is ignored.
     */
    public void cancel(Object token) {
        TimeoutHandler handler = (TimeoutHandler) this.handlers.get(token);
        if (handler != null) {
            handler.obtainMessage(3).sendToTarget();
        }
    }
}
