/*
 * Creates threads named prefix#n with n counting from 1, such as "callback#1" then "callback#2";
 * the atomic counter keeps numbers distinct across concurrent callers.
 */
package com.drariro.kit.lock;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    public final String prefix;
    public final AtomicInteger counter;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
        counter = new AtomicInteger(1);
    }

    /**
     * @param r runnable
     *
     * @see ThreadFactory#newThread(Runnable)
     */
    @Override
    public Thread newThread(Runnable r) {
        final int cnt = counter.getAndIncrement();
        // A null prefix fails here, at the first thread creation, not in the constructor.
        final String name = Objects.requireNonNull(prefix) + '#' + cnt;
        return new Thread(r, name);
    }
}
