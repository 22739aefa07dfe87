/*
 * Sends one cancel packet on a connection and calls the callback's onTimeout if five seconds pass
 * without cancel being called. The timer runs on the main looper, and each later send restarts it
 * and replaces the callback.
 */
package app.onehop;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.continuity.channel.Packet;

import app.util2.MiShareLogger;

import channel.Connection2;
import channel.ResponseCallback;

public class CancelMsgDelegate implements Runnable{
    /**
     * Milliseconds from the latest send until run fires.
     */
    private static final long TIMEOUT = 5000;

    public interface TimeoutCallback extends ResponseCallback {
        void onTimeout();
    }

    private final Connection2 sender;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TimeoutCallback callback;

    public CancelMsgDelegate(Connection2 sender) {
        this.sender = sender;
    }

    public void cancel() {
        MiShareLogger.info("CancelMsgDelegate", "discard");
        // Clearing the callback also turns an already-posted run into a no-op.
        this.callback = null;
        handler.removeCallbacks(this);
    }

    public void send(Packet message, TimeoutCallback callback) {
        this.sender.sendPacket(message, callback);
        this.callback = callback;
        // Removing first keeps at most one pending timeout per delegate.
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, TIMEOUT);
    }

    @Override
    public void run() {
        final TimeoutCallback callback = this.callback;
        if (callback != null) {
            MiShareLogger.info("CancelMsgDelegate", "onTimeout");
            callback.onTimeout();
        }
    }
}
