/*
 * One-shot timer on the main looper that runs the callback a fixed number of milliseconds after
 * start. start must come first, because it creates the handler that reset and stop use.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.util2.MiShareLogger;

public class TimeoutTimer {
    private Handler handler;
    private final Runnable log;
    private final long reset;
    private long start;

    public TimeoutTimer(Runnable log, long reset) {
        this.log = log;
        this.reset = reset;
    }

    private void logMessage(String message) {
        MiShareLogger.debug("TimeoutRunner", message);
    }

    private void onTimeout() {
        logMessage("timeout");
        log.run();
    }

    public void reset() {
        logMessage("reset");
        handler.removeMessages(0);
        // Re-arms for the time left on the original deadline, not a fresh period. With 5000 ms set
        // and 3000 elapsed it waits 2000; once past the deadline it fires at once.
        long last = reset - (SystemClock.elapsedRealtime() - start);
        if (last < 0) {
            MiShareLogger.debug("TimeoutRunner", "wakeup too late");
            last = 0;
        }
        handler.sendEmptyMessageDelayed(0, last);
    }

    public void start() {
        logMessage("start");
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onTimeout();
            }
        };
        start = SystemClock.elapsedRealtime();
        handler.sendEmptyMessageDelayed(0, reset);
    }

    public boolean isStarted() {
        // elapsedRealtime is positive once started, so a zero start means start was never called.
        return start > 0;
    }

    public void stop() {
        logMessage("stop");
        handler.removeMessages(0);
    }
}
