package com.xiaomi.miexpress.jni;

/**
 * Extends the JNI base NObject of this package, the same base the continuity channel classes use.
 */
public class NRunnable extends NObject implements Runnable {
    @Override
    public native void run();
}
