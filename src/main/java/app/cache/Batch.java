package app.cache;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Token for one batch of results handed to Callback2.onBatch. Each batch gets the next number of
 * a process-wide sequence, so a later batch always has the larger number.
 */
public final class Batch {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id;

    public Batch() {
        this.id = NEXT_ID.incrementAndGet();
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Batch#" + id;
    }
}
