package com.xiaomi.continuity.netbus;

/**
 * Result initiative returned
 *
 * @param <T> The data type of result
 */
@SuppressWarnings("unused")
@FunctionalInterface
public interface ResultCallback<T> {
    /**
     * @param result the result initiative returned
     */
    void onResult(final Result<T> result);
}
