/*
 * Declares a byte reader whose skip, single and bulk read, close, and freeing of native data are
 * all done in the native library.
 */
package com.xiaomi.miexpress.jni;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class NInputReader extends NObject {
    public native long skip(long len) throws IOException;

    public native int read() throws IOException;

    public native int read(byte buf[], int off, int len) throws IOException;

    public native void close() throws IOException;

    @Override
    protected native void onFreeNData(WeakReference<NObject> wr);
}
