/*
 * Times out a task that stops making progress. start() spins up a dedicated handler thread and
 * arms one message, and each feed re-arms it. If the message fires, the task's onTimeout runs on
 * that thread.
 */
package nfc.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.util2.MiShareLogger;

class TaskWatchDog {

    private ShareTask task;

    private Handler handler;

    public TaskWatchDog(ShareTask task) {
        this.task = task;
    }

    private void onTimeout() {
        this.task.onTimeout();
    }

    public void feed() {
        feedWithTimeout(-1);
    }

    public void feedWithTimeout(int timeout) {
        MiShareLogger.info("TaskWatchDog", "feedDog:" + timeout);
        this.handler.removeMessages(0);
        // A timeout that is not positive falls back to the default: feed() passes -1, so the delay
        // becomes 78000 ms.
        this.handler.sendEmptyMessageDelayed(0, (timeout > 0) ? timeout : 78000L);
    }

    /**
     * Cancels the pending timeout but keeps the thread. Only quit() ends it.
     */
    public void stop() {
        this.handler.removeMessages(0);
    }

    /**
     * Must run before feed or stop, which use the handler. Calling it again replaces the handler
     * with one on a new thread.
     */
    public void start() {
        MiShareLogger.info("TaskWatchDog", "startWatch");
        HandlerThread workerThread = new HandlerThread("nfc_file_dog");
        workerThread.start();
        this.handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                MiShareLogger.info("TaskWatchDog", "timeOut");
                TaskWatchDog.this.onTimeout();
            }
        };
        feed();
    }

    /**
     * Quitting the looper also drops any pending timeout; if start was never called, this does
     * nothing.
     */
    public void quit() {
        Handler handler = this.handler;
        if (handler != null)
            handler.getLooper().quit();
    }
}
