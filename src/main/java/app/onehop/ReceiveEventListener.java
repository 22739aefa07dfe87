/*
 * Events the receive session hands to its owner through notifyListeners. From that session,
 * onProgress may carry an error code in the percent slot, and onComplete carries both final
 * results and errors.
 */
package app.onehop;

import com.miui.mishare.tap.TapRecvData;

import java.util.List;

import mishare.transfer2.SendCallback;

public interface ReceiveEventListener extends BaseEventListener, SendCallback {
    void onBackgroundWait();

    void onComplete(int requestId, int status);

    void onFilesReceived(int requestId, List fileInfos, long totalSize, List thumbInfos,
                         TapRecvData recvData, boolean addToLogger);

    void onProgress(int requestId, int percent);

    void onReceiveInfo(int requestId, String path, String mimeType,
                       int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred);

    void onDataReceived(int requestId, TapRecvData recvData);
}
