/*
 * Holds a shared thread pool and a main-thread handler, plus helpers built on them. execute runs
 * work on the shared pool wrapped by wrapSafe, so exceptions are logged instead of propagating.
 * runOnMainThread runs inline on the main thread or posts there otherwise. callWithTimeout runs a
 * Callable on the pool and hands its result, or null on timeout, to the consumer on the main
 * thread. HandlerWorker and newExecutor create dedicated threads that the caller owns and must
 * shut down.
 */
package app.util2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public abstract class ThreadUtils {
    /**
     * Twice the processor count; for example, 8 cores give 16 core threads and at most 32 threads.
     */
    private static final int threadCount = Runtime.getRuntime().availableProcessors() * 2;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a bounded queue of 100, threads beyond the core count start only once the queue is
     * full; with all threads busy and 100 tasks queued, submit throws RejectedExecutionException
     * under the default policy.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            threadCount, threadCount * 2, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(100));

    /**
     * The task object doubles as the timeout Runnable posted to mainHandler, so the timeout can be
     * cancelled with removeCallbacks(this).
     */
    private static class WaitingTask implements Runnable {
        private final Consumer callback;
        /**
         * Volatile because run sets it on the main thread while computeAndDeliver reads it on a
         * pool thread.
         */
        private volatile boolean timedOut;

        public WaitingTask(Consumer callback) {
            this.callback = callback;
        }

        private void deliver(Object result) {
            // Cancels the pending timeout so it cannot fire after a result; deliver and run both
            // execute on the main thread, so they never interleave.
            mainHandler.removeCallbacks(this);
            if (!this.timedOut) {
                this.callback.accept(result);
            }
        }

        private void computeAndDeliver(Callable callable) {
            // If the callable throws, result stays null and the consumer still receives null.
            Object result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable("ThreadUtils", "WaitingTask run error", e);
            }

            // Skips posting once the timeout has fired; deliver checks the flag again, because the
            // timeout can fire between this check and the posted delivery.
            if (!this.timedOut) {
                Object finalResult = result;
                runOnMainThread(() -> deliver(finalResult));
            }
        }

        public void start(Callable callable, int timeoutMillis) {
            ThreadUtils.execute(() -> computeAndDeliver(callable));
            // The timeout is scheduled after submission; whichever of deliver or run executes
            // first on the main thread decides what the consumer receives.
            mainHandler.postDelayed(this, timeoutMillis);
        }

        @Override
        public void run() {
            MiShareLogger.warn("ThreadUtils", "WaitingTask| timeout and return null");
            this.timedOut = true;
            // The consumer gets null on timeout, which looks the same as a callable that returned
            // null or threw.
            this.callback.accept(null);
        }
    }

    public static void execute(Runnable command) {
        // The Future from submit is discarded, and wrapSafe logs any exception that would
        // otherwise stay hidden inside that Future.
        executor.submit(wrapSafe(command));
    }

    public static void callWithTimeout(Callable callable, int timeoutMillis, Consumer consumer) {
        new WaitingTask(consumer).start(callable, timeoutMillis);
    }

    public static boolean isMainThread() {
        // Compares thread identity with the main looper's thread, so it works from any thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable("ThreadUtils", "Sub thread crash in thread pool.", t);
        }
    }

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            return mainHandler.postDelayed(runnable, delayMillis);
        }
        return false;
    }

    public static void cancelPosted(Runnable runnable) {
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Same as runOnMainThread: runs at once on the main thread, otherwise posts.
     */
    public static void runNow(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        if (runnable != null) {
            if (isMainThread()) {
                // Runs synchronously when already on the main thread, so it may run before
                // runnables that were posted earlier.
                runnable.run();
            } else {
                mainHandler.post(runnable);
            }
        }
    }

    public static Runnable wrapSafe(Runnable runnable) {
        return () -> {
            runSafely(runnable);
        };
    }

    /**
     * A handler on a thread of its own: messages go to the callback on that thread until quit.
     */
    public static class HandlerWorker {
        /**
         * The thread is started in the constructor, and its looper backs the handler below.
         */
        private final HandlerThread thread;
        private final Handler handler;

        HandlerWorker(String name, Handler.Callback callback) {
            this.thread = new HandlerThread(name);
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper(), callback);
        }

        public Handler getHandler() {
            return this.handler;
        }

        public void quit() {
            // Drops every pending message first, then quitSafely ends the looper after any message
            // already being handled.
            this.handler.removeCallbacksAndMessages(null);
            this.thread.quitSafely();
        }
    }

    public static HandlerWorker newHandlerWorker(String name, Handler.Callback callback) {
        return new HandlerWorker(name, callback);
    }

    /**
     * A pool of exactly threadCount threads named name-1, name-2 ... (or made by the given factory)
     * with an unbounded queue; idle threads end after 60 seconds. The rejection handler applies
     * once the pool is shut down.
     */
    public static ExecutorService newExecutor(String name, int threadCount, RejectedExecutionHandler rejectionHandler,
                                              ThreadFactory threadFactory) {
        ThreadFactory factory = threadFactory;
        if (factory == null) {
            final AtomicInteger counter = new AtomicInteger();
            // The counter belongs to this executor, so thread names start at name-1; wrapSafe logs
            // an exception from a worker's loop instead of passing it to the thread's
            // uncaught-exception handler.
            factory = runnable -> new Thread(wrapSafe(runnable), name + "-" + counter.incrementAndGet());
        }
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory, rejectionHandler);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
