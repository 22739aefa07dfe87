/*
 * Listener for a receive task, reporting the file list, preparation, start, per-file progress,
 * per-file errors, completion and final outcome, each keyed by task id.
 */
package com.miui.mishare.connectivity.pc.receive;

import com.miui.mishare.file.FileInfo;

public interface ReceiveCallback {
    void onComplete(String taskId, int fileCount, long totalSize);
    void onError(String taskId, int index, int errorCode);
    void onFileList(String taskId, String userId, int count, FileInfo[] fileInfos);
    void onFinish(String taskId, boolean success, int errorCode);
    void onPrepared(String taskId, long totalSize);
    void onProgress(String taskId, int fileIndex, long current, long total);
    void onStart(String taskId, int fileCount, long fileSize);
}
