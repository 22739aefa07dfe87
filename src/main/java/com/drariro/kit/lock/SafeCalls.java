/*
 * Static helpers: a bounded thread pool factory, runners that log and swallow exceptions from
 * callbacks, and a check for whether a content provider exists.
 */
package com.drariro.kit.lock;

import android.content.ContentProviderClient;
import android.content.Context;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SafeCalls {

    /**
     * Starts threads up to coreCnt, queues up to 64 tasks in a fair ArrayBlockingQueue, then grows
     * to maxCnt; when everything is full, the oldest queued task is dropped for the new one. With
     * (3, 3), the 68th outstanding task evicts the first waiting one. Idle threads, core ones
     * included, exit after 10 seconds.
     */
    public static ThreadPoolExecutor newBoundedExecutor(final int coreCnt, final int maxCnt, final String name) {
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(coreCnt, maxCnt,
                10L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64, true),
                new NamedThreadFactory(name), new ThreadPoolExecutor.DiscardOldestPolicy());
        try {
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        } catch (Throwable ignored) {
        }
        return threadPoolExecutor;
    }

    /**
     * Only Exception is caught and logged under "Sugar"; Errors still propagate.
     */
    public static void runQuietly(Action action) {
        try {
            action.run();
        } catch (Exception e) {
            Log.e("Sugar", "eat exception", e);
        }
    }

    public static <P> void acceptQuietly(P param, ParamAction<P> action) {
        try {
            action.accept(param);
        } catch (Exception e) {
            Log.e("Sugar", "eat exception", e);
        }
    }

    /**
     * Acquires and at once releases a client for the authority; a null client means no provider
     * resolves it.
     */
    public static boolean hasProvider(Context context, String authority) {
        final ContentProviderClient client = Objects.requireNonNull(
                context.getContentResolver()).acquireContentProviderClient(authority);
        final boolean res = client != null;
        if (client != null) {
            client.release();
        }
        return res;
    }
}
