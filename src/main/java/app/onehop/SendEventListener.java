package app.onehop;

import com.miui.mishare.tap.TapSendData;

import java.util.List;

import mishare.transfer2.SendCallback;

/**
 * Events for the sending side. Local progress comes as a percent, and peer progress comes as byte
 * counts.
 */
public interface SendEventListener extends BaseEventListener, SendCallback {
    void onPeerAck(String id, int requestId, int resultCode);

    void onPeerError(String id, int errorCode);

    void onSendProgress(int requestId, int percent);

    void onSendStart(int requestId);

    void onFilesPrepared(int requestId, List pfd,
                         List thumbnails, long fileSize, TapSendData data);

    void onSendThumbsReady(boolean op, boolean isLast, List thumbnails);

    void onPeerStatus(String id, int keyguardLocked, int deviceStatus);

    void onPeerProgress(String id, int requestId, long bytesCompleted, long totalBytes);

}
