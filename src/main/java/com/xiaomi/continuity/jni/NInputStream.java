/*
 * Adapts an NInputReader to the java.io.InputStream API. Single-byte reads, bulk reads and skips
 * are all forwarded unchanged to the wrapped reader, whose results and exceptions pass straight
 * through.
 */
package com.xiaomi.continuity.jni;

import java.io.IOException;
import java.io.InputStream;
import com.xiaomi.miexpress.jni.NInputReader;

public class NInputStream extends InputStream {
  private final NInputReader mNReader;

  public NInputStream(NInputReader r) {
    mNReader = r;
  }

  @Override
  public int read() throws IOException {
    return mNReader.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return mNReader.read(buffer, offset, length);
  }

  @Override
  public long skip(long skipBytes) throws IOException {
    return mNReader.skip(skipBytes);
  }
}
