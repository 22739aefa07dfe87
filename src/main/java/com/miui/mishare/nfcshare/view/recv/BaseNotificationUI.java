/*
 * Base for receive-side notification UIs: it keeps the sender and device details, collects files
 * as they finish arriving, and opens them through a share intent. onConnected fills the device
 * fields. onSingleFileReceived adds each completed file to receivedFiles, after a media scan that
 * may also add an entry to scannedFiles. openReceivedFiles hands receivedFiles, plus any tapData,
 * to IntentBuilder and then empties the list. runOnUiThread lets subclasses update the UI from any
 * thread through the shared handler. The show, start, pause, resume and device-change hooks are
 * empty defaults; hiding, state, progress, finish and cancel are left to subclasses.
 */
package com.miui.mishare.nfcshare.view.recv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.view.IntentBuilder;

import app.mishare.util.MainHandler;
import lyra.receive.NotificationUICallback;
import ui.ShareUI;
import app.util2.DeviceUtil;
import app.util2.MediaScanUtil;
import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BaseNotificationUI extends ShareUI implements NotificationUICallback {
    public Context context;
    public ReceiveActionListener callback;
    public String senderName;
    public String deviceModel;
    public String deviceName;
    public boolean sameAccount;
    /**
     * Tap payload passed to the share intent; while it is non-null, openReceivedFiles launches
     * even when no files were received.
     */
    protected TapRecvData tapData;
    public String notificationTag;
    protected boolean isConfirmed;
    public Handler handler;
    /**
     * Completed files, recorded by local path; the list is emptied after each openReceivedFiles.
     */
    public List<FileInfo> receivedFiles;
    public List<FileInfo> scannedFiles;

    public BaseNotificationUI(Context context, String senderName, String notificationTag) {
        super(context);
        this.context = context;
        this.senderName = senderName;
        this.notificationTag = notificationTag;
        handler = MainHandler.getMainHandler();
        receivedFiles = new ArrayList<>();
        scannedFiles = new ArrayList<>();
    }

    /**
     * Runs the task immediately when already on the main looper, so it keeps its order with the
     * caller; from any other thread it is posted to the handler and runs later.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public void setCallback(ReceiveActionListener callback) {
        this.callback = callback;
    }

    @Override
    public void onShow() {

    }

    public abstract void onHide();

    public void onStart() {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public abstract void onDeviceReady(Context context, RemoteDevice device);

    @Override
    public abstract void onCancel();

    public void openReceivedFiles() {
        // Returns early only when both sources are empty; a non-null tapData alone still launches
        // the intent with a zero-length file array.
        if (receivedFiles.isEmpty() && tapData == null) return;
        FileInfo[] files = new FileInfo[receivedFiles.size()];
        receivedFiles.toArray(files);
        Intent intent = IntentBuilder.buildShareIntent(context, files, tapData, false, false);
        // Needed because context may not be an Activity, and starting an activity from a
        // non-Activity context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Cleared after launch so a later call does not reopen the same files.
        receivedFiles.clear();
    }

    @Override
    public abstract void onReceiveState(int reason);

    @Override
    public abstract void onProgress(int code);

    @Override
    public void onSingleFileReceived(final String path, final String mimeType, int index, int count, long fileSize,
                                     long transferredSize, long totalSize, long totalTransferred) {
        // Acts only on the callback where the transferred bytes reach the file size, for example
        // 5000 of 5000; partial updates are ignored.
        if (transferredSize == fileSize) {
            CountDownLatch latch = new CountDownLatch(1);
            MediaScanUtil.scanFiles(new String[]{path}, new MediaScanUtil.MediaScanCallback() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    MiShareLogger.info("BaseNotificationUI", "onScanCompleted uri: " + uri + " path: " + path);
                    scannedFiles.add(new FileInfo(uri.toString(), mimeType, 1, path));
                    latch.countDown();
                }

                @Override
                public void onScanFailed(String path) {

                }
            });
            try {
                // Blocks the caller for at most one second; on timeout or interruption the file is
                // still recorded below, just without a scanned entry.
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }
            // Added whether or not the scan succeeded, with the local path in both path fields.
            receivedFiles.add(new FileInfo(path, mimeType, 2, path));
            MiShareLogger.debug("BaseNotificationUI", "single file receive finished!");
        }
    }

    @Override
    public abstract void onFinish();

    @Override
    public void onConnected(RemoteDevice device, boolean isAdvanceChannel) {
        // Without a device or its extras, the previous device fields stay unchanged.
        if (device != null && device.getExtras() != null) {
            deviceName = DeviceUtil.getNickname(device);
            sameAccount = DeviceUtil.isGlobalOrSameAccountDevice(device);
            deviceModel = DeviceUtil.getServiceName(device);
            MiShareLogger.info("BaseNotificationUI", "onConnected: deviceName" + deviceName +
                    " isAdvanceChannel:" + isAdvanceChannel + " mSameAccount:" + sameAccount);
            isConfirmed = device.getExtras().getBoolean("is_confirmed");
        }
    }

    @Override
    public void onDeviceChanged(String remoteId, RemoteDevice remoteDevice) {

    }
}
