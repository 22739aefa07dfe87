/*
 * Copies the contents of a SharedMemory region into a byte array, then unmaps the region and
 * closes it. Null, empty, unreadable or oversized input (more than 1 MiB) gives an empty array,
 * never null.
 */
package com.xiaomi.continuity.util;

import android.os.SharedMemory;

import com.xiaomi.continuity.netbus.utils.Log;

import java.nio.ByteBuffer;

/**
 * 用于处理sharedMemory数据
 */
public class SharedMemoryUtils {
    private static final String TAG = "message-center-SharedMemoryUtils";
    private final static int MEM_MSG_MAX_SIZE = 1024 * 1024;  // 1M

    public static byte[] parseSharedMemoryToByteArrays(SharedMemory sharedMemory) {
        byte[] dataBytes = new byte[0];
        ByteBuffer sharedMemoryBuffer = null;
        if (sharedMemory != null) {
            try {
                sharedMemoryBuffer = sharedMemory.mapReadOnly();
                // Counts the bytes from position to limit, which for a freshly mapped buffer is
                // the whole region.
                int outDataSize = sharedMemoryBuffer.limit() - sharedMemoryBuffer.position();
                // The upper bound is inclusive: 1048576 bytes are copied, while 1048577 bytes give
                // the empty array.
                if (outDataSize <= 0 || outDataSize > MEM_MSG_MAX_SIZE) {
                    Log.e(TAG, "sharedMemory size error : " + outDataSize);
                } else {
                    dataBytes = new byte[outDataSize];
                    sharedMemoryBuffer.get(dataBytes);
                }
            } catch (Exception e) {
                Log.e(TAG, "addSubscribeListenerUpgrade Exception : " + e.getMessage());
            } finally {
                // Runs on success and on error alike. The caller's SharedMemory is closed here, so
                // it cannot be used after this call.
                if (sharedMemoryBuffer != null) {
                    SharedMemory.unmap(sharedMemoryBuffer);
                }
                sharedMemory.close();
            }
        } else {
            Log.e(TAG, "parseSharedMemoryToByteArrays sharedMemory null");
        }
        return dataBytes;
    }
}
