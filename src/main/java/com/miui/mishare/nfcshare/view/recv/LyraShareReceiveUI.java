/*
 * Adapts NotificationUICallback events to a single BaseNotificationUI delegate, chosen once in the
 * constructor from the notification style, and adds public controls that also forward to that
 * delegate. Several calls land on delegate methods with other names: onFailed goes to onProgress,
 * onFileReceiveComplete to onFinish, onFileReceiveCanceled to onReceiveState and onAccept to
 * onCancel. The disable, enable, reset and pause controls go to onStart, onPause, onShow and
 * onHide. onConnecting only logs.
 */
package com.miui.mishare.nfcshare.view.recv;

import lyra.receive.NotificationUICallback;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import app.util2.FocusNotificationHelper;
import app.util2.MiShareLogger;

import java.util.List;

public class LyraShareReceiveUI implements NotificationUICallback {

    protected final String logTag;
    protected final BaseNotificationUI delegate;

    public LyraShareReceiveUI(Context context, String senderName, String taskId) {
        this(context, senderName, taskId, false);
    }

    public LyraShareReceiveUI(Context context, String senderName, String taskId, boolean forIsland) {
        // getLogTag is called from the constructor, so an override must not depend on subclass
        // fields. logTag is assigned before createNotificationUI, whose debug log uses it.
        this.logTag = getLogTag();
        // forIsland selects which helper reads the style; the chosen value picks the delegate
        // class.
        int style = forIsland ? FocusNotificationHelper.getIslandNotificationUiStyle(context) : FocusNotificationHelper.getNotificationUiStyle(context);
        this.delegate = createNotificationUI(context, senderName, taskId, style);
    }

    public void disableProgressNotification() {
        this.delegate.onStart();
    }

    public void enableProgressNotification() {
        this.delegate.onPause();
    }

    protected String getLogTag() {
        return "LyraShareReceiveUI";
    }

    public void setStateCallback(ReceiveActionListener actionListener) {
        this.delegate.setCallback(actionListener);
    }

    public void resetNotification() {
        this.delegate.onShow();
    }

    public void pauseNotification() {
        this.delegate.onHide();
    }

    public void setRemoteDevice(Context context, RemoteDevice remoteDevice) {
        this.delegate.onDeviceReady(context, remoteDevice);
    }

    public void updateNotification() {
        this.delegate.openReceivedFiles();
    }

    @Override
    public void onFailed(int code) {
        this.delegate.onProgress(code);
    }

    @Override
    public void onReceiveProgress(String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        this.delegate.onReceiveProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    /**
     * Style 2 gives the focus notification and style 3 the island notification (with false
     * passed). Any other value, such as 0 or 1, falls through to NfcReceiveDialog.
     */
    protected BaseNotificationUI createNotificationUI(Context context, String senderName, String taskId, int style) {
        MiShareLogger.debug(this.logTag, "createNotificationUI: notificationType = " + style);
        if (style == 2) {
            return new FocusReceiveNotificationUI(context, senderName, taskId);
        }
        if (style != 3) {
            return new NfcReceiveDialog(context, senderName, taskId);
        }
        return new IslandReceiveNotification(context, senderName, taskId, false);
    }

    @Override
    public void onFileReceiveComplete() {
        this.delegate.onFinish();
    }

    @Override
    public void onDismiss() {
        this.delegate.onDismiss();
    }

    @Override
    public void onConnecting(String displayName, RemoteDevice remoteDevice) {
        // Only logs; the delegate is not told about the connecting state.
        MiShareLogger.info(this.logTag, "onConnecting");
    }

    @Override
    public void onFileReceiveCanceled(int cancelReason) {
        this.delegate.onReceiveState(cancelReason);
    }

    @Override
    public void onAccept() {
        this.delegate.onCancel();
    }

    @Override
    public void onHandshake(List<FileInfo> files, long totalSize, Bitmap appIcon, TapRecvData recvData, boolean sameAccount) {
        this.delegate.onHandshake(files, totalSize, appIcon, recvData, sameAccount);
    }

    @Override
    public void onConnected(RemoteDevice remoteDevice, boolean sameAccount) {
        this.delegate.onConnected(remoteDevice, sameAccount);
    }
}
