/*
 * Lets one caller at a time run load(), while callers arriving meanwhile wait and then return the
 * value left in the shared volatile cache.
 */
package app.util2;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ScanRateLimiter {
    private final Semaphore permit = new Semaphore(1);
    private final CyclicBarrier barrier = new CyclicBarrier(Integer.MAX_VALUE);
    private final AtomicInteger waiting = new AtomicInteger(0);
    private volatile Object cached = null;

    protected abstract Object load();

    // One caller loads the value; concurrent callers wait on the barrier and share the result.
    public final Object fetch(boolean useCache) {
        // The permit holder reloads when nothing is cached or useCache is false, then spins until
        // every counted waiter is parked at the barrier.
        if (this.permit.tryAcquire()) {
            if (this.cached == null || !useCache) {
                this.cached = load();
            } else {
                MiShareLogger.debug("Scan_RateLimiter", "cache not null");
            }
            this.permit.release();
            while (this.waiting.get() != this.barrier.getNumberWaiting()) {
            }
            if (this.waiting.get() > 0) {
                // The barrier would need Integer.MAX_VALUE waiters to trip, so reset() is what
                // frees the parked waiters, which leave through the BrokenBarrierException branch.
                this.barrier.reset();
            }
        } else {
            this.waiting.incrementAndGet();
            // A free permit means the loader may already be past its spin, so this caller
            // withdraws and returns the cached value without waiting.
            if (this.permit.availablePermits() > 0) {
                this.waiting.decrementAndGet();
            } else {
                try {
                    this.barrier.await();
                } catch (BrokenBarrierException e) {
                    e.printStackTrace();
                    this.waiting.decrementAndGet();
                    MiShareLogger.error("Scan_RateLimiter", "BrokenBarrierException!");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.waiting.decrementAndGet();
                    MiShareLogger.error("Scan_RateLimiter", "InterruptedException!");
                }
            }
        }
        return this.cached;
    }
}
