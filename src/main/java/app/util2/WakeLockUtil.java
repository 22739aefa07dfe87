/*
 * Keeps one shared wake lock: acquire creates and acquires a fresh timed lock only when none is
 * held, including after a timeout has expired, and release frees the lock and clears the
 * reference.
 */
package app.util2;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockUtil {
    private static volatile PowerManager.WakeLock wakeLock;

    public static void acquire(Context context, long timeout) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = createWakeLock(context);
            wakeLock.acquire(timeout);
        }
    }

    private static PowerManager.WakeLock createWakeLock(Context context) {
        return ((PowerManager) context.getSystemService("power")).newWakeLock(1, "mishare:advertise_lock");
    }

    public static void release() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
