/*
 * Runs the receiving side of an NFC transfer, mirroring each transfer event into two views: a
 * NfcShareReceiveDialog ("notifier") and a notification helper ("controller") made by
 * ControllerFactory. Base-class callbacks log, then hop to the UI thread through runOnUiThread
 * into private handlers, which update the dialog first and the notification second. The dialog
 * exists only after onHandshake has run showHandshakeUi, so every handler checks it for null,
 * while the controller is created in the constructor and used unchecked. onResume, onHide and
 * hideWithDelay pass the display between the dialog and the notification.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import errorcodes.MiShareErrors;
import com.miui.mishare.nfcshare.view.recv.ControllerFactory;
import app.tap.MimeTypeUtils;
import app.status.GlobalStatusManager;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.List;

/**
 * Shows a dialog for receiving files from another device.
 */
public class NfcReceiveDialog extends BaseNotificationUI {

    private static final String TAG = "DialogNotificationUI";
    /**
     * Holds the inverse of the flag given to onConnected; together with image or video content it
     * makes showHandshakeUi ask the dialog for its preview layout.
     */
    private boolean notSameAccount;
    /**
     * Null until the first handshake; each new handshake that is not just a thumbnail update
     * replaces it with a fresh dialog.
     */
    private NfcShareReceiveDialog notifier;
    protected RecvNotificationHelper controller;
    private boolean compact = false;

    public NfcReceiveDialog(Context context, String connectedDevice, String senderName) {
        super(context, connectedDevice, senderName);
        this.controller = ControllerFactory.getInstance().createReceiveNotification(context);
    }

    /**
     * Returns true at the first image or video MIME type, so an empty list gives false.
     */
    private boolean containsMedia(List<FileInfo> infos) {
        for (FileInfo info : infos) {
            if (MimeTypeUtils.isImageOrVideoType(info.mimeType)) {
                return true;
            }
        }
        return false;
    }

    // -----------------------status change -------------------------------//

    private void onReceiveStarted() {
        // Resets both progress views to zero and puts the dialog into state 2, which
        // updateNotifierState later maps to the progress notification.
        controller.updateProgress(0.0f);
        if (notifier != null) {
            notifier.updateProgress(100, 0.0f);
            notifier.updateState(2, -1, -1, false, compact, sameAccount, deviceModel);
        }
    }

    private void onReceiveFailed(int errorCode) {
        // The error code is turned into a pair whose two halves are passed on to the dialog and to
        // the error notification.
        Pair<Integer, Integer> errorPair = MiShareErrors.toErrorPair(errorCode);
        if (notifier != null) {
            notifier.updateState(3, errorPair.first, errorPair.second, MiShareErrors.isKnownError(errorCode),
                    compact, sameAccount, deviceModel);
        }
        // For these two codes the notification is only cancelled; any other code gets an error
        // notification built from the same pair.
        if (errorCode == -2007 || errorCode == -2008) {
            controller.cancelNotification();
        } else {
            controller.onReceiveError(context, errorPair.first, errorPair.second, compact);
        }
    }

    private void onReceiveCanceled(int errorCode) {
        if (notifier != null) {
            notifier.updateState(3, 2, 2, MiShareErrors.isKnownError(errorCode),
                    compact, sameAccount, deviceModel);
            // Shows the dialog again if it was hidden, so the cancelled result becomes visible.
            onShow();
        }
        controller.cancelNotification();
    }

    private void onReceiveFinished() {
        // When both lists have the same size, the scanned list takes the place of the received one
        // before completion is reported.
        if (receivedFiles.size() == scannedFiles.size()) {
            receivedFiles = scannedFiles;
            MiShareLogger.info(TAG, "use media uri!");
        }
        if (notifier != null) {
            notifier.updateState(3, -1, -1, false, compact, sameAccount, deviceModel);
        }
        // Copies the list into an array because onReceiveComplete takes a FileInfo array.
        FileInfo[] finished = new FileInfo[receivedFiles.size()];
        receivedFiles.toArray(finished);
        controller.onReceiveComplete(context, finished);
    }

    private void finishNotifierIfIdle() {
        // Only shows a dialog that isn't already visible, so repeated onShow calls don't show it
        // twice.
        if (notifier != null && !notifier.isShowing()) {
            notifier.show();
        }
    }

    @Override
    public void onResume() {
        // Coming back to the foreground dismisses the dialog and, after the delay in
        // hideWithDelay, shows the notification that matches the dialog state.
        hideWithDelay();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onDeviceChanged(String oldDevice, RemoteDevice newDevice) {

    }

    @Override
    public void onPause() {
        // Pausing removes the notification without touching the dialog.
        controller.cancelNotification();
    }

    @Override
    public void setCallback(ReceiveActionListener callback) {
        // super stores the listener first, so the dialog receives this.callback as the base class
        // holds it.
        super.setCallback(callback);
        if (notifier != null) {
            notifier.setCallback(this.callback);
        }
    }

    @Override
    public void onShow() {
        runOnUiThread(this::finishNotifierIfIdle);
    }

    @Override
    public void onHide() {
        // Hiding keeps the transfer visible by switching to the progress notification.
        controller.showProgressNotification(context);
    }

    // -------------------- view update -----------------------------------------

    @Override
    public void onDeviceReady(Context remoteContext, RemoteDevice device) {
        // With a null device the name set earlier is kept for the confirm notification.
        if (device != null) {
            deviceName = DeviceUtil.getNickname(device);
        }
        controller.showConfirmNotification(remoteContext, senderName, deviceName);
    }

    @Override
    public void onProgress(int errorCode) {
        MiShareLogger.info(TAG, "onFailed code -> " + errorCode);
        // Despite the method name, this is the failure path: the code goes to onReceiveFailed on
        // the UI thread.
        runOnUiThread(() -> onReceiveFailed(errorCode));
    }

    public void hideWithDelay() {
        if (notifier != null) {
            // The dialog is dismissed at once, but the state is read 300 ms later through the
            // handler, and only when a dialog exists.
            if (notifier.isShowing()) {
                notifier.dismissDialog();
            }
            handler.postDelayed(this::updateNotifierState, 300L);
        }
    }

    /**
     * Reports the receive progress of the current file and of the whole transfer.
     */
    @Override
    public void onSingleFileReceived(String path, String mimeType, int index, int count, long fileSize,
                                     long transferredSize, long totalSize, long totalTransferred) {
        // Float division of overall bytes gives a 0 to 1 fraction, e.g. 50 of 200 bytes gives
        // 0.25; a totalSize of 0 yields NaN or Infinity rather than an exception.
        float progress = 1.0F * totalTransferred / totalSize;
        MiShareLogger.info(TAG, "onReceiveProgress fileName " + path + " receive Progress "
                + index + "/" + count + " total progress " + progress + "%");
        runOnUiThread(() -> updateProgress(progress));
        super.onSingleFileReceived(path, mimeType, index, count, fileSize, transferredSize,
                totalSize, totalTransferred);
    }

    private void updateProgress(float progress) {
        if (notifier != null) {
            notifier.updateProgress(100, progress);
        }
        controller.updateProgress(progress);
    }

    private void updateNotifierState() {
        updateNotifierState(notifier);
    }

    public void updateNotifierState(NfcShareReceiveDialog notifier) {
        // Expects a non-null dialog. State 1 gives the wait notification, state 2 the progress
        // notification, and any other state leaves the notification unchanged.
        if (notifier.getReceiveState() == 1) {
            controller.showWaitNotification(context);
        } else if (notifier.getReceiveState() == 2) {
            controller.showProgressNotification(context);
        }
    }

    @Override
    public void onFinish() {
        MiShareLogger.info(TAG, "onFileReceiveComplete");
        runOnUiThread(this::onReceiveFinished);
    }

    @Override
    public void onConnected(RemoteDevice device, boolean isSameAccount) {
        // Stored before super runs, so it is already set for any handshake that follows.
        this.notSameAccount = !isSameAccount;
        super.onConnected(device, isSameAccount);
    }

    @Override
    public void onReceiveState(int errorCode) {
        MiShareLogger.info(TAG, "onCanceled " + errorCode);
        // Cancellation is reported here: the dialog gets fixed values 2, 2 and the notification is
        // removed.
        runOnUiThread(() -> onReceiveCanceled(errorCode));
    }

    @Override
    public void onCancel() {
        // This callback starts the receive, zeroing progress in both views.
        runOnUiThread(this::onReceiveStarted);
    }

    @Override
    public void onHandshake(List<FileInfo> files, long totalSize, Bitmap thumbnailBitmap, TapRecvData tapRecvData, boolean isAutoShare) {
        MiShareLogger.info(TAG, "on HandeShake: from "
                + deviceName + " fileCount " + files.size()
                + " total size " + totalSize + " has thumbnail " + (thumbnailBitmap != null)
                + " same account " + sameAccount);
        runOnUiThread(() -> showHandshakeUi(tapRecvData, thumbnailBitmap, files, totalSize, isAutoShare));
    }

    private final NfcShareReceiveDialog.DialogListener dialogListener = new NfcShareReceiveDialog.DialogListener() {
        @Override
        public void onDismiss() {
            // The global ready flag follows the dialog's visibility, false on dismiss and true on
            // show.
            GlobalStatusManager.getInstance().setReady(false);
            onDialogDismissed();
        }

        @Override
        public void onShow() {
            GlobalStatusManager.getInstance().setReady(true);
            onDialogShown();
        }

        /**
         * The dialog was cancelled (back key): it goes away, the transfer goes on, as a hide.
         */
        @Override
        public void onAction() {
            if (callback != null) {
                callback.onHide();
            }
        }
    };

    private void showHandshakeUi(TapRecvData tapRecvData, Bitmap thumbnailBitmap, List<FileInfo> files, long totalSize, boolean isAutoShare) {
        tapData = tapRecvData;
        // If the transfer is already confirmed, a later handshake that carries a thumbnail only
        // refreshes the preview; it skips the wake-up and auto-accept below.
        if (isConfirmed && notifier != null && thumbnailBitmap != null) {
            // Already confirmed: only update the preview of the existing dialog
            notifier.setThumbnail(thumbnailBitmap);
            return;
        } else {
            // The second argument is true when a thumbnail exists or when a sender on another
            // account sends images or video.
            notifier = new NfcShareReceiveDialog(context, thumbnailBitmap != null || (notSameAccount && containsMedia(files)), files.size());
            notifier.setCallback(callback);
            notifier.setDismissListener(dialogListener);
            notifier.showReceive(deviceName, files, totalSize, thumbnailBitmap, sameAccount);

            controller.setTransferInfo(deviceName, senderName, files);
            // An active notification is withdrawn because the new dialog now shows the transfer.
            if (controller.isActive()) {
                controller.cancelNotification();
            }
        }

        // A locked screen is woken so the incoming dialog can be seen.
        if (MiShareUtils.isScreenLocked(context)) {
            MiShareUtils.wakeUpScreen(context, 50L);
        }

        // Same-account or auto-share transfers are accepted without waiting for the user, through
        // the callback's onAccept(true, true).
        if (sameAccount || isAutoShare) {
            if (callback != null) {
                callback.onAccept(true, true);
            }
        }
    }
}
