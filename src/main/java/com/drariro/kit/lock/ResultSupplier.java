/*
 * Generic no-argument supplier that returns a value of type R.
 */
package com.drariro.kit.lock;

public interface ResultSupplier<R> {
    R get();
}
