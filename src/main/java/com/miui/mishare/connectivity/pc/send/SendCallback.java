/*
 * Listener for a send task keyed by task id. It receives start, total size, per-file progress,
 * finish, cancellation, errors and a success-or-failure result.
 */
package com.miui.mishare.connectivity.pc.send;

public interface SendCallback {

    void onCancel(String taskId);

    void onError(String taskId, boolean isWifiAP, int fileId, int errCode);

    void onFinish(String taskId, int fileNum, long totalSize);

    void onProgress(String taskId, int fileId, long transferred, long total);

    void onResult(String taskId, boolean success, int result);

    void onSize(String taskId, long totalSize);

    void onStart(String taskId, int fileNum, long totalSize);
}
