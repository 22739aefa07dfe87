/*
 * No-argument callback that SafeCalls.runQuietly runs, logging rather than rethrowing its
 * exceptions.
 */
package com.drariro.kit.lock;

public interface Action {
    void run();
}
