/*
 * Runs posted tasks one at a time, in order, on a named HandlerThread started in the constructor;
 * quit lets queued tasks finish.
 */
package app.lyra;

import android.os.Handler;
import android.os.HandlerThread;

final class SerialWorker {
    private final HandlerThread thread;
    private final Handler handler;

    public SerialWorker(String name) {
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    public void post(Runnable runnable) {
        this.handler.post(runnable);
    }

    public void quit() {
        this.thread.quitSafely();
    }
}
