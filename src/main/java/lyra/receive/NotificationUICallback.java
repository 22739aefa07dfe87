package lyra.receive;

import android.graphics.Bitmap;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import java.util.List;

import mishare.transfer2.SendCallback;

/**
 * Listener of one incoming transfer. The receiver (NfcShareReceiver) reports its session events
 * (onPrepared, onFileList, onProgress, onComplete, onError, onFailed); a receive UI listens in its
 * own words (onAccept, onHandshake, onReceiveProgress, onFileReceiveComplete, onFailed). Each
 * session event passes on to its UI event unless the listener overrides it, so a listener
 * implements whichever side it needs. Events nobody overrides are ignored.
 */
public interface NotificationUICallback extends SendCallback {

    // ---------------- session events (sent by the receiver) ----------------

    /**
     * Sent only when the user accepted, before the receiver goes on: the UI hears onAccept.
     */
    default void onPrepared() {
        onAccept();
    }

    /**
     * The remote device's record changed during the session; only bookkeeping listeners use it.
     */
    default void onDeviceUpdated(String serviceName, RemoteDevice device) {
    }

    /**
     * The sender's file list arrived (the handshake).
     */
    default void onFileList(List<FileInfo> files, long totalSize, Bitmap thumbnail, TapRecvData tapRecvData, boolean sameAccount) {
        onHandshake(files, totalSize, thumbnail, tapRecvData, sameAccount);
    }

    /**
     * One progress step of the transfer.
     */
    default void onProgress(String path, String mimeType, int index, int count,
                            long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        onReceiveProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    /**
     * All files arrived.
     */
    default void onComplete() {
        onFileReceiveComplete();
    }

    /**
     * The remote side reported an error code; the UI shows it as a failure.
     */
    default void onError(int code) {
        onFailed(code);
    }

    /**
     * The transfer failed or was refused, with the error code.
     */
    void onFailed(int code);

    /**
     * The session turns a release before the end into onFailed itself, so listeners ignore it.
     */
    @Override
    default void onConnectReleased(int reason) {
    }

    @Override
    default void onConnecting(String sessionId, RemoteDevice remoteDevice) {
    }

    // ---------------- UI events ----------------

    default void onAccept() {
    }

    default void onHandshake(List<FileInfo> files, long totalSize, Bitmap thumbnail, TapRecvData tapRecvData, boolean sameAccount) {
    }

    /**
     * A progress step; a UI that tracks single files gets it as onSingleFileReceived.
     */
    default void onReceiveProgress(String path, String mimeType, int index, int count,
                                   long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        onSingleFileReceived(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    default void onSingleFileReceived(String path, String mimeType, int index, int count,
                                      long fileSize, long transferredSize, long totalSize, long totalTransferred) {
    }

    default void onFileReceiveComplete() {
    }

    default void onFileReceiveCanceled(int reason) {
    }

    /**
     * The receive UI is to go away.
     */
    default void onDismiss() {
    }
}
