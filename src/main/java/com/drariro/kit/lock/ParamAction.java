/*
 * One-argument callback that SafeCalls.acceptQuietly calls, logging any Exception it throws.
 */
package com.drariro.kit.lock;

public interface ParamAction<P> {
    void accept(P param);
}
