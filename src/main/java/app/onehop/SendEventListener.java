/*
 * Callbacks a send session reports to its owner: start, progress, and prepared files and
 * thumbnails, plus peer acknowledgements, status, progress and errors keyed by task id and request
 * id. SessionEventListener combines it with ReceiveEventListener.
 */
package app.onehop;

import com.miui.mishare.tap.TapSendData;

import java.util.List;

import mishare.transfer2.SendCallback;

public interface SendEventListener extends BaseEventListener, SendCallback {
    void onPeerAck(String taskId, int requestId, int errorCode);

    void onPeerError(String taskId, int requestId);

    void onSendProgress(int requestId, int percent);

    void onSendStart(int requestId);

    void onFilesPrepared(int requestId, List thumbInfos,
                         List fileInfos, long totalSize, TapSendData sendData);

    void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List thumbs);

    void onPeerStatus(String taskId, int requestId, int reason);

    void onPeerProgress(String taskId, int requestId, long bytesCompleted, long totalBytes);

}
