/*
 * Base for Java objects backed by native data. Loading the class loads the miexpress-jni library
 * and registers this class's loader as the fallback loader. Finalization calls onFreeNData with a
 * weak reference to the object, so subclasses can free their native data.
 */
package com.xiaomi.miexpress.jni;

import java.lang.ref.WeakReference;

public abstract class NObject {
    static {
        System.loadLibrary("miexpress-jni");
        setFallbackClassLoader(NObject.class.getClassLoader());
    }
    private static native void setFallbackClassLoader(ClassLoader classLoader);
    protected static native void setClassLoader(ClassLoader classLoader);

    private final WeakReference<NObject> mWeakThis;
    public NObject() {
        super();
        mWeakThis = new WeakReference<>(this);
    }

    protected void onFreeNData(WeakReference<NObject> wr) {}

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        onFreeNData(mWeakThis);
    }
}
