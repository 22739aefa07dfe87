/*
 * Drives an island view, made by NotificationFactory, through one receive: handshake,
 * confirmation, progress, and then success, cancel or failure. Callbacks may arrive on any thread,
 * so each one that touches the view posts its work with runOnUiThread. The handshake stores
 * recvData, and the later callbacks read it to decide whether this is a Wi-Fi tap. For a Wi-Fi
 * tap, progress, success and failure all become showWifiConnecting states instead of file states.
 * onStart and onHide switch the island's progress redraws off and on.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.graphics.Bitmap;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;

import app.tap.TapDataUtil;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;
import notification.NotificationFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Receive UI shown as an island notification; the island counterpart of
 * FocusReceiveNotificationUI. senderName carries the job id and notificationTag the task id, as
 * for the other receive UIs. recvData is set by the handshake.
 */
public class IslandReceiveNotification extends BaseNotificationUI {
    private static final String TAG = "IslandReceiveNotification";

    private final IslandView islandView;
    /** The island's texts name only the file count, not the files. */
    private final boolean useCountOnly;
    /**
     * Set by onStart, cleared by onHide and by each handshake that lists files. While it is set,
     * progress redraws are dropped, but the base progress bookkeeping still runs.
     */
    private boolean progressDisabled;
    /**
     * Assigned on the calling thread before the handshake's UI work is posted, so progress and
     * failure callbacks that follow already see it.
     */
    private TapRecvData recvData;

    public IslandReceiveNotification(Context context, String senderName, String notificationTag, boolean useCountOnly) {
        super(context, senderName, notificationTag);
        this.useCountOnly = useCountOnly;
        this.islandView = NotificationFactory.getInstance().createIslandNotification(context);
    }

    /**
     * Runs on the UI thread. Codes outside the explicit ones fall through to Wi-Fi or error states
     * depending on recvData.
     */
    private void handleFailure(int errorCode) {
        // Codes of a refusal or a local stop remove the island silently.
        if (errorCode == -2007 || errorCode == -2008 || errorCode == -2010 || errorCode == -1002) {
            islandView.cancelNotification();
        } else if (errorCode == -2009) {
            islandView.showCancelNotification();
        } else if (TapDataUtil.isWifi(recvData)) {
            islandView.showWifiConnecting(errorCode == -4002 ? 4 : 3, TapDataUtil.getWifiName(recvData));
        } else {
            islandView.showErrorNotification(errorCode);
        }
    }

    /**
     * Unlike handleFailure, any reason outside the three listed shows the cancel state, even for a
     * Wi-Fi tap.
     */
    private void handleCancel(int reason) {
        if (reason == -2007 || reason == -2008 || reason == -2010) {
            islandView.cancelNotification();
        } else {
            islandView.showCancelNotification();
        }
    }

    /**
     * For a Wi-Fi tap, state 1 is shown in place of the file list.
     */
    private void showDone() {
        if (TapDataUtil.isWifi(recvData)) {
            islandView.showWifiConnecting(1, TapDataUtil.getWifiName(recvData));
            return;
        }
        // Media URIs replace the paths when every received file was scanned.
        if (receivedFiles.size() == scannedFiles.size()) {
            receivedFiles = scannedFiles;
        }
        FileInfo[] files = new FileInfo[receivedFiles.size()];
        receivedFiles.toArray(files);
        islandView.showSuccessNotification(files);
    }

    /**
     * Returns early once isConfirmed is set, so a repeated handshake neither asks again nor
     * accepts twice.
     */
    private void askOrAccept(boolean sameAccount) {
        if (isConfirmed) {
            return;
        }
        // Either the stored flag or the handshake's own flag is enough. With no callback set, the
        // same-account path accepts nothing and only logs.
        if (this.sameAccount || sameAccount) {
            if (callback != null) {
                callback.onAccept(true, true);
            }
            MiShareLogger.debug(TAG, "same account!");
        } else {
            islandView.showConfirmNotification();
            MiShareLogger.debug(TAG, "different account!");
        }
    }

    @Override
    public void onHandshake(List<FileInfo> files, long totalSize, Bitmap thumbnail, TapRecvData tapRecvData, boolean sameAccount) {
        MiShareLogger.info(TAG, "onHandshake, files " + files.size());
        this.recvData = tapRecvData;
        runOnUiThread(() -> {
            // Wi-Fi and browser taps skip the file list and thumbnail, and leave progressDisabled
            // as it was.
            if (TapDataUtil.isWifi(tapRecvData) || TapDataUtil.isBrowser(tapRecvData)) {
                islandView.startTapReceive(deviceName, tapRecvData, senderName, notificationTag);
                askOrAccept(sameAccount);
                return;
            }
            List<String> names = new ArrayList<>();
            List<String> mimeTypes = new ArrayList<>();
            boolean useIcon = false;
            // An empty list keeps useIcon false. Only the first file decides between icon and
            // thumbnail.
            if (!files.isEmpty()) {
                FileInfo first = files.get(0);
                // A file that brings its own icon but no preview support shows the icon.
                useIcon = first.thumb != null && first.thumb.length > 0 && !first.isSupport;
            }
            for (FileInfo info : files) {
                names.add(info.name);
                mimeTypes.add(info.mimeType);
            }
            // The tap start comes first, so the file receive is laid over it.
            if (tapRecvData != null) {
                islandView.startTapReceive(deviceName, tapRecvData, senderName, notificationTag);
            }
            // The island describes the files by their names and picks the thumbnail kind by type.
            islandView.startReceive(deviceName, names, senderName, notificationTag, useCountOnly, files.size(), totalSize);
            islandView.updateThumbInfoWithFileIcon(mimeTypes, thumbnail, useIcon);
            progressDisabled = false;
            askOrAccept(sameAccount);
        });
    }

    @Override
    public void onReceiveProgress(String path, String mimeType, int index, int count,
                                  long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        // A Wi-Fi tap shows state 0 and returns without calling the base handler.
        if (TapDataUtil.isWifi(recvData)) {
            runOnUiThread(() -> islandView.showWifiConnecting(0, TapDataUtil.getWifiName(recvData)));
            return;
        }
        // A fraction of the whole job, e.g. 25 MB of 100 MB gives 0.25. A totalSize of 0 yields
        // NaN or infinity, which is passed on as is.
        float progress = (totalTransferred * 1.0f) / totalSize;
        runOnUiThread(() -> {
            if (!progressDisabled) {
                islandView.updateProgress(progress, totalSize);
            }
        });
        // Called on the caller's thread, not inside the posted block.
        super.onReceiveProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    @Override
    public void onConnected(RemoteDevice device, boolean sameAccount) {
        super.onConnected(device, sameAccount);
        islandView.setDeviceName(deviceName);
    }

    @Override
    public void onDeviceReady(Context context, RemoteDevice device) {
        if (device != null) {
            deviceName = DeviceUtil.getNickname(device);
        }
        // Copies the field, so the posted lambda uses the name as it stands now, not after a later
        // change.
        String name = deviceName;
        runOnUiThread(() -> islandView.showRemindNotification(senderName, name));
    }

    /**
     * Both hooks only flip progressDisabled, and no view call is made.
     */
    @Override
    public void onStart() {
        progressDisabled = true;
    }

    @Override
    public void onHide() {
        progressDisabled = false;
    }

    @Override
    public void onCancel() {
        MiShareLogger.info(TAG, "onAccept");
    }

    /**
     * Treats the value as a cancel reason, handled by handleCancel.
     */
    @Override
    public void onReceiveState(int reason) {
        MiShareLogger.info(TAG, "onFileReceiveCanceled " + reason);
        runOnUiThread(() -> handleCancel(reason));
    }

    /**
     * Treats the value as a failure code, handled by handleFailure.
     */
    @Override
    public void onProgress(int errorCode) {
        MiShareLogger.info(TAG, "onFailed " + errorCode);
        runOnUiThread(() -> handleFailure(errorCode));
    }

    @Override
    public void onFinish() {
        MiShareLogger.info(TAG, "onFileReceiveComplete");
        runOnUiThread(this::showDone);
    }

    @Override
    public void onDismiss() {
        runOnUiThread(islandView::cancelNotification);
    }
}
