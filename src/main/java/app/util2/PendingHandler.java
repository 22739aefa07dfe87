package app.util2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queues runnables until ready(), then runs them in order. After the drain, new runnables run
 * immediately, posted to the main thread when built with true.
 */
public class PendingHandler {
    private final boolean mainThread;
    private final List pending = new CopyOnWriteArrayList();
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean drained = new AtomicBoolean(false);

    public PendingHandler() {
        this(false);
    }

    private void runImmediately(Runnable runnable) {
        MiShareLogger.debug("PendingHandler", "runImmediately:" + this.mainThread);
        if (this.mainThread) {
            ThreadUtils.runOnMainThread(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * A throwing task is logged and the drain continues with the next one. The exit test succeeds
     * only when the queue is empty and drained flips from false to true.
     */
    private void doReady() {
        // drain the queue until it is seen empty while switching to the drained state
        do {
            if (!this.pending.isEmpty()) {
                try {
                    ((Runnable) this.pending.remove(0)).run();
                } catch (Throwable t) {
                    MiShareLogger.infoWithThrowable("PendingHandler", "doReady meet error", t);
                }
            }
        } while (!this.drained.compareAndSet(!this.pending.isEmpty(), true));
        // run tasks added after the queue was seen empty but before drained was set
        for (Object task : this.pending) {
            if (this.pending.remove(task)) {
                try {
                    ((Runnable) task).run();
                } catch (Throwable t) {
                    MiShareLogger.infoWithThrowable("PendingHandler", "doReady meet error", t);
                }
            }
        }
    }

    public void clear() {
        this.pending.clear();
    }

    public boolean isReady() {
        MiShareLogger.debug("PendingHandler", "isReady:" + this.ready.get());
        return this.ready.get();
    }

    /**
     * Only the first call drains the queue; later calls do nothing.
     */
    public void ready() {
        MiShareLogger.debug("PendingHandler", "ready.");
        if (this.ready.compareAndSet(false, true)) {
            if (this.mainThread) {
                ThreadUtils.runOnMainThread(() -> doReady());
            } else {
                doReady();
            }
        }
    }

    /**
     * The second check covers a drain that finished between the first check and add(), which would
     * otherwise leave this task queued forever. remove() claims it so it runs only once, here or
     * in the drain.
     */
    public void runWhenReady(Runnable runnable) {
        MiShareLogger.debug("PendingHandler", "runWhenReady:" + this.drained.get());
        if (this.drained.get()) {
            runImmediately(runnable);
            return;
        }
        this.pending.add(runnable);
        if (this.drained.get() && this.pending.remove(runnable)) {
            runImmediately(runnable);
        }
    }

    public PendingHandler(boolean mainThread) {
        this.mainThread = mainThread;
    }
}
