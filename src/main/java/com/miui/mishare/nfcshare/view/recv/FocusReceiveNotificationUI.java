/*
 * Drives the receive-side focus notification through one transfer: the handshake, progress,
 * finish, failure and cancel callbacks each update a single ReceiveFocusNotification built in the
 * constructor. Most callbacks post their notification work through runOnUiThread. The recvData
 * stored by onHandshake decides between two paths: the Wi-Fi tap path shows showWifiConnecting
 * states with the Wi-Fi name, and the file path shows names, thumbnails, progress and success, and
 * may open a gallery or note activity. Paths that read recvData expect onHandshake to have run
 * first. progressDisabled is set by onStart and cleared by onHide or by a new handshake, and it
 * gates progress updates.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import app.tap.TapDataUtil;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.view.IntentBuilder;

import notification.NotificationFactory;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FocusReceiveNotificationUI extends BaseNotificationUI {
    private final ReceiveFocusNotification notificationController;
    /**
     * When true, updateProgress drops progress updates. The notification's progress is left hidden
     * until the flag is cleared.
     */
    private boolean progressDisabled = false;
    private TapRecvData recvData;
    protected final Context context2;

    public FocusReceiveNotificationUI(Context context, String senderName, String logTag) {
        super(context, senderName, logTag);
        // context2 must be assigned before the next line, because createNotificationController
        // reads it.
        this.context2 = context;
        this.notificationController = createNotificationController();
    }

    /**
     * Wi-Fi failure mapping: -2007, -2008 and -2010 remove the notification, -4002 shows state 4,
     * and any other code shows state 3. For example, -4002 leads to showWifiConnecting(context, 4,
     * wifiName).
     */
    private void handleTapFailure(int errorCode) {
        if (errorCode == -2007 || errorCode == -2008 || errorCode == -2010) {
            getNotificationController().dismiss();
        } else if (errorCode == -4002) {
            getNotificationController().showWifiConnecting(this.context2, 4, TapDataUtil.getWifiName(this.recvData));
        } else {
            getNotificationController().showWifiConnecting(this.context2, 3, TapDataUtil.getWifiName(this.recvData));
        }
    }

    /**
     * File-path failure mapping: -1002 is added to the codes that just dismiss, -2009 shows the
     * cancel notification, and every other code, zero included, shows the error notification.
     */
    private void handleFailure(int errorCode) {
        if (errorCode == -2007 || errorCode == -2008 || errorCode == -2010 || errorCode == -1002) {
            this.notificationController.dismiss();
            return;
        }
        if (errorCode == -2009) {
            this.notificationController.showCancelNotification(this.context2);
        } else {
            this.notificationController.showErrorNotification(this.context2);
        }
    }

    /**
     * Only -2007, -2008 and -2010 dismiss; any other cancel reason shows the cancel notification.
     */
    private void handleCancelFailure(int errorCode) {
        if (errorCode == -2007 || errorCode == -2008 || errorCode == -2010) {
            this.notificationController.dismiss();
        } else {
            this.notificationController.showCancelNotification(this.context2);
        }
    }

    private void showTapReceiveDone() {
        getNotificationController().showWifiConnecting(this.context2, 1, TapDataUtil.getWifiName(this.recvData));
    }

    /**
     * Opens nothing unless OneHopInteraction reports a tap receive in progress, and a null intent
     * from the builder is skipped. NEW_TASK is needed because context2 is not necessarily an
     * activity.
     */
    private void startFocusActivity(FileInfo[] files) {
        MiShareLogger.info("FocusNotificationUI", "startActivity " + this.recvData.getAction());
        if (OneHopInteraction.getInstance().isTapReceiving()) {
            Intent intent = IntentBuilder.buildFileIntent(this.context2, files, this.recvData, false);
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context2.startActivity(intent);
            }
        }
    }

    /**
     * Unlike startFocusActivity, there is no tap-receive check here. The intent is also marked
     * with SAVE_WITHOUT_REDIRECTION.
     */
    private void startFocusTransferActivity(FileInfo[] files) {
        MiShareLogger.info("FocusNotificationUI", "startActivity " + this.recvData.getAction());
        Intent intent = IntentBuilder.buildShareIntent(this.context2, files, this.recvData, false, false);
        if (intent != null) {
            intent.putExtra("SAVE_WITHOUT_REDIRECTION", true);
            // FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context2.startActivity(intent);
        }
    }

    /**
     * When the counts match, scannedFiles replaces receivedFiles, and the swap stays in the field.
     * For example, 3 received and 3 scanned shows the scanned list, while 3 received and 2 scanned
     * keeps the received list.
     */
    private void showReceiveSuccess() {
        if (this.receivedFiles.size() == this.scannedFiles.size()) {
            this.receivedFiles = this.scannedFiles;
            MiShareLogger.info("FocusNotificationUI", "use media uri!");
        }
        FileInfo[] files = new FileInfo[this.receivedFiles.size()];
        this.receivedFiles.toArray(files);
        this.notificationController.showReceiveSuccess(this.context2, files);
    }

    /**
     * The thumbnail is set before the isConfirmed check, so a transfer that is already confirmed
     * still gets it. An account match, either the stored one or the flag passed in, auto-accepts
     * through callback.onAccept(true, true); otherwise the user is asked to confirm.
     */
    private void handleHandshakeAccountResult(Bitmap bitmap, boolean accountMatch) {
        getNotificationController().setThumbnail(bitmap);
        if (this.isConfirmed) {
            return;
        }
        if (this.sameAccount || accountMatch) {
            if (this.callback != null) {
                this.callback.onAccept(true, true);
            }
            MiShareLogger.debug("FocusNotificationUI", "same account!");
        } else {
            getNotificationController().showReceiveConfirm(this.context2);
            MiShareLogger.debug("FocusNotificationUI", "different account!");
        }
    }

    private void updateTapProgress() {
        getNotificationController().showWifiConnecting(this.context2, 0, TapDataUtil.getWifiName(this.recvData));
    }

    private void updateProgress(float progress, long totalSize) {
        if (this.progressDisabled) {
            return;
        }
        this.notificationController.updateProgress(this.context2, progress, totalSize);
    }

    /**
     * Besides setting the flag, this removes any progress already showing, so the notification
     * stops showing progress right away.
     */
    @Override
    public void onStart() {
        MiShareLogger.info("FocusNotificationUI", "disableProgressNotification");
        this.progressDisabled = true;
        this.notificationController.dismissProgress();
    }

    /**
     * Receives a failure code and picks the Wi-Fi or file mapping from recvData. recvData is read
     * when the callback arrives, not on the UI thread.
     */
    @Override
    public void onProgress(final int code) {
        MiShareLogger.info("FocusNotificationUI", "onFailed code -> " + code);
        if (TapDataUtil.isWifi(this.recvData)) {
            runOnUiThread(() -> {
                handleTapFailure(code);
            });
        } else {
            runOnUiThread(() -> {
                handleFailure(code);
            });
        }
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are initialised.
     */
    protected ReceiveFocusNotification createNotificationController() {
        return NotificationFactory.getInstance().createFocusNotification(this.context2);
    }

    /**
     * Only the Wi-Fi path returns early. For files, the activity launch is posted before
     * showReceiveSuccess, so both run on the UI thread in that order. Transfers that are neither
     * gallery nor note get only the success notification.
     */
    @Override
    public void onFinish() {
        MiShareLogger.info("FocusNotificationUI", "onFileReceiveComplete!");
        if (TapDataUtil.isWifi(this.recvData)) {
            runOnUiThread(this::showTapReceiveDone);
            return;
        }
        // Snapshot taken before showReceiveSuccess may swap receivedFiles for scannedFiles, so the
        // activities get the original list.
        FileInfo[] files = new FileInfo[this.receivedFiles.size()];
        this.receivedFiles.toArray(files);

        if (TapDataUtil.isGallery(this.recvData)) {
            runOnUiThread(() -> startFocusActivity(files));
        } else if (TapDataUtil.isNote(this.recvData)) {
            runOnUiThread(() -> startFocusTransferActivity(files));
        }

        runOnUiThread(this::showReceiveSuccess);
    }

    @Override
    public void onDismiss() {
        // Posts the dismiss to the UI thread, like the other notification changes.
        runOnUiThread(this.notificationController::dismiss);
    }

    @Override
    public void onConnecting(String displayName, RemoteDevice remoteDevice) {
        MiShareLogger.info("FocusNotificationUI", "onConnecting!");
    }

    @Override
    public void onReceiveState(int reason) {
        // reason goes to handleCancelFailure, which treats it as a code: only the three listed
        // values dismiss.
        MiShareLogger.info("FocusNotificationUI", "onFileReceiveCanceled " + reason);
        runOnUiThread(() -> {
            handleCancelFailure(reason);
        });
    }

    @Override
    public void onCancel() {
        // Only logs; the notification is not changed.
        MiShareLogger.info("FocusNotificationUI", "onAccept!");
    }

    @Override
    public void onHandshake(List<FileInfo> infos, long totalSize, Bitmap appIcon, TapRecvData recvData, boolean sameAccount) {
        // Stored first, because the isWifi and isBrowser checks and every later callback depend on
        // it.
        this.recvData = recvData;
        MiShareLogger.info("FocusNotificationUI", "onHandshake!");
        if (TapDataUtil.isWifi(this.recvData) || TapDataUtil.isBrowser(this.recvData)) {
            // The Wi-Fi and browser paths pass an empty name list and skip the file thumbnails.
            // Their accept decision is posted to the UI thread, while the file path below decides
            // on the calling thread.
            this.notificationController.setReceiveInfo(this.deviceName, Collections.emptyList(), this.senderName, this.notificationTag, false, infos.size(), totalSize, this.recvData);
            runOnUiThread(() -> {
                handleHandshakeAccountResult(appIcon, sameAccount);
            });
            return;
        }

        boolean iconMode = false;
        boolean showIcon = false;
        List<String> names = new ArrayList<>();
        List<String> mimeTypes = new ArrayList<>();
        if (!infos.isEmpty()) {
            FileInfo fileInfo = infos.get(0);
            // Only the first file is looked at. For example, a non-empty thumb with isSupport
            // false gives iconMode true and showIcon true; isSupport true gives iconMode true and
            // showIcon false. No files leaves both false, and the name lists stay empty.
            iconMode = (fileInfo.thumb != null) && (fileInfo.thumb.length > 0);
            showIcon = iconMode && !fileInfo.isSupport;

            for (FileInfo f: infos) {
                names.add(f.name);
                mimeTypes.add(f.mimeType);
            }
        }

        notificationController.setReceiveInfo(this.deviceName, names, this.senderName, this.notificationTag, false, infos.size(), totalSize, this.recvData);
        if (iconMode) {
            notificationController.updateThumbnailWithIcon(mimeTypes, appIcon, showIcon);
        } else {
            notificationController.updateThumbnail(mimeTypes, appIcon);
        }

        // Cleared so that a new transfer shows progress even if onStart ran for an earlier one.
        this.progressDisabled = false;
        if (this.isConfirmed) {
            return;
        }
        if (this.sameAccount || sameAccount) {
            if (this.callback != null) {
                this.callback.onAccept(true, true);
            }
            MiShareLogger.debug("FocusNotificationUI", "same account!");
        } else {
            this.notificationController.showReceiveConfirm(this.context2);
            MiShareLogger.debug("FocusNotificationUI", "different account!");
        }
    }

    @Override
    public void onReceiveProgress(String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        MiShareLogger.info("FocusNotificationUI", "onReceiveProgress!");
        if (TapDataUtil.isWifi(this.recvData)) {
            runOnUiThread(this::updateTapProgress);
            return;
        }
        // This is a 0–1 fraction: 512 of 2048 bytes gives 0.25. Because the division is in float,
        // a totalSize of zero yields NaN or Infinity instead of throwing.
        float progress = ((totalTransferred * 1.0f) / totalSize);
        MiShareLogger.info("FocusNotificationUI", "onReceiveProgress fileName " + path + " receive Progress " + index + "/" + count + " total progress " + progress + "%");
        runOnUiThread(() -> {
            updateProgress(progress, totalSize);
        });
        // The parent's handling runs after the UI update is posted.
        super.onReceiveProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    @Override
    public void onConnected(RemoteDevice remoteDevice, boolean sameAccount) {
        // Pushes the name held from onDeviceReady into the notification before the parent handles
        // the connection.
        this.notificationController.setDeviceName(this.deviceName);
        super.onConnected(remoteDevice, sameAccount);
    }

    /**
     * The user hid the receive screen: the notification carries the transfer from now on, so its
     * progress is shown again.
     */
    @Override
    public void onHide() {
        MiShareLogger.info("FocusNotificationUI", "onHide, enable progress notification");
        this.progressDisabled = false;
    }

    /**
     * The tap-path and account-result methods reach the controller through this getter, while the
     * other methods use the field directly.
     */
    protected ReceiveFocusNotification getNotificationController() {
        return notificationController;
    }

    @Override
    public void onDeviceReady(Context context, RemoteDevice remoteDevice) {
        // A null device keeps the previous deviceName, and the reminder is still shown with that
        // name.
        if (remoteDevice != null) {
            this.deviceName = DeviceUtil.getNickname(remoteDevice);
        }
        getNotificationController().showReceiveRemind(context, this.senderName, this.deviceName);
    }
}
