package com.xiaomi.miexpress.jni;

/**
 * Extends the continuity NObject, not the NObject in this package.
 */
public class NRunnable extends com.xiaomi.continuity.jni.NObject implements Runnable {
    @Override
    public native void run();
}
