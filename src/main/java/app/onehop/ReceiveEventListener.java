package app.onehop;

import com.miui.mishare.tap.TapRecvData;

import java.util.List;

import mishare.transfer2.SendCallback;

/**
 * Events for the receiving side. Errors also arrive through onComplete and onProgress as well as
 * onSessionError.
 */
public interface ReceiveEventListener extends BaseEventListener, SendCallback {
    void onBackgroundWait();

    void onComplete(int requestId, int status);

    void onFilesReceived(int requestId, List pfd, long fileSize, List thumbnails,
                         TapRecvData recvData, boolean addToLogger);

    /**
     * The receive session also passes error codes other than -2011 here, so percent is not always
     * a percentage.
     */
    void onProgress(int requestId, int percent);

    void onReceiveInfo(int requestId, String logPackage, String logIntent,
                       int opType, int status, long fileSize, long realNetFileSize, long shareTime, long appVersion);

    void onDataReceived(int requestId, TapRecvData recvData);
}
