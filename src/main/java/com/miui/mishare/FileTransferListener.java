/*
 * Callbacks following a single transfer from start and confirmation through progress to
 * completion, finish, error or cancellation, each keyed by file id.
 */
package com.miui.mishare;

import com.miui.mishare.file.FileInfo;

public interface FileTransferListener {

    void onCancelled(String fileId, boolean manual, int reason);

    void onCompleted(String fileId, FileInfo[] fileinfo);

    void onConfirmed(String fileId, long fileSize);

    void onError(String fileId, int type, int reason);

    void onFinish(String fileId, int status, long fileSize);

    void onProgress(String fileId, int status, long transferedSize, long totalSize);

    void onStart(String fileId, int status, long fileSize);
}
