/*
 * Reaches the resource lock content provider in two ways: probing whether a client for its
 * authority can be acquired, and invoking a provider method with retries. Both catch exceptions,
 * log them through ResourceLockLog, and return false or null rather than throwing.
 */
package app.resource;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.xiaomi.resource.lock.common.ResourceLockLog;

import java.util.Objects;

public abstract class ResourceUtils {

    /**
     * Calls the content provider method, retrying with a growing delay until a
     * non-null result is returned or 500 ms have elapsed.
     */
    public static Bundle callWithRetry(Context context, Uri uri, String method, Bundle arg) {
        // The uptime clock sets a 500 ms budget that wall-clock changes cannot shift.
        final long deadline = SystemClock.uptimeMillis() + 500L;
        long delay = 0;
        for (int count = 0; count <= 10; count++) {
            ResourceLockLog.logDebug("ResourceUtils", "call: retryCount=" + count +
                    ", nextDelay=" + delay);
            // The first attempt runs at once; each later one sleeps the delay set at the end of
            // the previous pass.
            if (count > 0) {
                SystemClock.sleep(delay);
            }
            try {
                final Bundle bundle = context.getContentResolver().call(uri, method, null, arg);
                if (bundle != null) {
                    return bundle;
                }
            } catch (Exception e) {
                ResourceLockLog.logWarnWithThrowable("ResourceUtils", "call: error", e);
            }

            final long timeLeft = deadline - SystemClock.uptimeMillis();
            if (timeLeft <= 0) {
                return null;
            } else if (count == 0) {
                delay = Math.min(40L, timeLeft);
            } else {
                // The delay doubles but is capped at 100 ms and at the time left: 40, 80, 100,
                // 100, … so attempts start near 0, 40, 120, 220, 320 and 420 ms.
                delay = Math.min(delay * 2L, Math.min(100L, timeLeft));
            }
        }

        // Reached only when all 11 attempts finish before the deadline passes.
        return null;
    }

    /**
     * Returns whether the resource lock content provider is available.
     */
    public static boolean isRuntimeSupported(Context context) {
        ContentProviderClient client = null;
        try {
            // A null resolver makes requireNonNull throw, which the catch reports as unsupported.
            client = Objects.requireNonNull(context.getContentResolver())
                    .acquireContentProviderClient("com.xiaomi.resource.lock");
            ResourceLockLog.logInfo("ResourceUtils", "isLyraRuntimeSupported: " + client);
            return client != null;
        } catch (Exception e) {
            ResourceLockLog.logErrorWithThrowable("ResourceUtils", "isLyraRuntimeSupported: ", e);
            return false;
        } finally {
            // Releasing in finally drops the probe's provider reference whether the check returned
            // or threw.
            if (client != null) {
                client.release();
            }
        }
    }
}
