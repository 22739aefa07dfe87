/*
 * Retries binding on the main thread: start makes one bind attempt at once, then checks every
 * second and attempts again while isBound is false, up to three retries per start. Starts are
 * limited to three until reset clears the count.
 */
package app.connectivity;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class RebindTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = this::checkBindResult;
    private int startCount = 0;
    private int retryCount = 0;

    private void cancelRetries() {
        retryCount = 0;
        handler.removeCallbacks(retryRunnable);
    }

    private void checkBindResult() {
        Log.i("MiShareRebindTask", "check bind result isSuccess:" + isBound() + ", retry count:" + retryCount);
        // Per start this gives at most four attempts, at 0, 1, 2 and 3 seconds, with a final check
        // at 4 seconds that schedules nothing more.
        if (!isBound() && retryCount < 3) {
            retryCount++;
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        attemptBind();
        handler.postDelayed(retryRunnable, 1000);
    }

    protected abstract void attemptBind();

    protected abstract boolean isBound();

    public void reset() {
        Log.i("MiShareRebindTask", "reset:" + startCount);
        startCount = 0;
        cancelRetries();
    }

    public void start() {
        Log.i("MiShareRebindTask", "start:" + startCount);
        if (startCount < 3) {
            cancelRetries();
            startCount++;
            scheduleRetry();
        }
    }
}
