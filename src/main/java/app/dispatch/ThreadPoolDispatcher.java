/*
 * Wraps every submitted task with track, which counts it in pending when submitted and uncounts it
 * when it ends. isBusy therefore covers tasks that are waiting or running in either executor.
 */
package app.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default dispatcher: a small pool for parallel work and one serial thread for queued work, both
 * made of daemon threads.
 */
public class ThreadPoolDispatcher extends RunnableDispatcher {
    /**
     * Worker count is the processor count clamped to 2..4: 8 processors give 4, 1 processor gives
     * 2.
     */
    private static final int POOL_SIZE = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService parallel = Executors.newFixedThreadPool(POOL_SIZE, factory("dispatch-pool-"));
    private final ExecutorService serial = Executors.newSingleThreadExecutor(factory("dispatch-serial-"));

    private static ThreadFactory factory(String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + count.incrementAndGet());
            // Daemon threads do not keep the process alive, so tasks still queued at exit may
            // never run.
            t.setDaemon(true);
            return t;
        };
    }

    private Runnable track(Runnable command) {
        // Counting at submission makes a queued, not yet started task count as busy; the finally
        // block uncounts it even if the task throws.
        pending.incrementAndGet();
        return () -> {
            try {
                command.run();
            } finally {
                pending.decrementAndGet();
            }
        };
    }

    @Override
    public void dispatch(Runnable command) {
        parallel.execute(track(command));
    }

    @Override
    public void enqueue(Runnable command) {
        serial.execute(track(command));
    }

    @Override
    public boolean isBusy() {
        return pending.get() > 0;
    }
}
