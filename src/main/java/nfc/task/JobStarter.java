/*
 * Runs a share task's begin() on one lazily built thread pool shared by every task that does not
 * schedule itself. The pool keeps maxConcurrent core threads and lets extra threads, up to twice
 * that, time out after 600 seconds idle. Because the queue is unbounded, work beyond the core
 * threads waits in the queue rather than adding threads.
 */
package nfc.task;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class JobStarter {

    static void start(final ShareTask job) {
        // Both the task's ready step and its doStart run on a pool thread.
        JobStarter.ExecutorHolder.get().execute(job::begin);
    }

    abstract static class ExecutorHolder {

        private static Executor executor;

        public static Executor get() {
            if (ExecutorHolder.executor != null) {
                return ExecutorHolder.executor;
            }
            ExecutorHolder.executor = new ThreadPoolExecutor(
                    NfcShareTaskManager.maxConcurrent,
                    NfcShareTaskManager.maxConcurrent * 2,
                    600L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>()
            );
            return ExecutorHolder.executor;
        }
    }
}
