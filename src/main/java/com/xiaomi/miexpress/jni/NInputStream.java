/*
 * Adapts an NInputReader to java.io.InputStream by forwarding skip, both read forms and close to
 * it, so native-backed data can be passed to any API that takes a standard stream.
 */
package com.xiaomi.miexpress.jni;

import java.io.IOException;
import java.io.InputStream;

public class NInputStream extends InputStream {
    private final NInputReader mNReader;

    public NInputStream(NInputReader reader) {
        mNReader = reader;
    }

    @Override
    public long skip(long len) throws IOException {
        return mNReader.skip(len);
    }

    @Override
    public int read() throws IOException {
        return mNReader.read();
    }

    @Override
    public int read(byte buf[], int off, int len) throws IOException {
        return mNReader.read(buf, off, len);
    }

    @Override
    public void close() throws IOException {
        // The reader is closed first; if it throws, super.close() does not run.
        mNReader.close();
        super.close();
    }
}
