/*
 * Foreground service that sends files named in a touch-transfer intent to a remote device.
 * onStartCommand filters the intent and then requests permissions. Once they are granted, it sends
 * at once if Wi-Fi and Bluetooth are both on. Otherwise it shows an enabler dialog and, when
 * Bluetooth must be turned on, parks the extras in pendingExtras until BluetoothStateListener
 * reports Bluetooth enabled. sendFiles builds a labelled task and a remote device from the extras
 * and hands the send task to the foreground delegate, which also decides when the service stops.
 */
package com.miui.mishare.nfcshare.service;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import app.device.BluetoothStateManager;
import app.lyra.LyraForegroundServiceDelegate;
import app.lyra.LyraManager;
import app.notification.BluetoothWifiEnabler;
import app.share.notification.NfcShareSendToastView;
import app.share.transfer.SendTask;
import app.task.ShareTaskState;
import app.task.TaskManager;
import app.util2.MiShareLogger;
import stats.StatTracker;
import mishare.transfer2.PermissionHelper;
import nfc.task.ShareTask;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareService;

import java.util.ArrayList;

public class NfcShareService extends Service {
    private final BluetoothStateListener btStateListener = new BluetoothStateListener();
    private final PermissionHelper permissionRequester = new PermissionHelper(this);
    private LyraForegroundServiceDelegate transferController;
    /**
     * Extras waiting for Bluetooth to come on. The dialog's continue action sets them, the
     * listener consumes and clears them, and each new touch-transfer request clears them again.
     */
    private Bundle pendingExtras;

    private class BluetoothStateListener implements BluetoothStateManager.StateObserver {
        @Override
        public void onStateChanged(boolean enabled) {
            MiShareLogger.debug("NfcShareService", "is bt enable: " + enabled + " mExt: " + pendingExtras);
            // The listener unregisters on its first notification, whether Bluetooth turned on or
            // off, so each registration handles at most one change.
            BluetoothStateManager.getInstance().unregister(NfcShareService.this, this);
            if (enabled && pendingExtras != null) {
                sendFiles(pendingExtras);
                // Clearing after sending keeps a later notification from resending the same
                // extras.
                pendingExtras = null;
            }
        }
    }

    private boolean isWifiAndNfcReady() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        // True only when both Wi-Fi and Bluetooth are on; if either is off, the caller shows the
        // enabler dialog instead of sending.
        return wifiManager.isWifiEnabled() && isBluetoothEnabled();
    }

    private boolean isBluetoothEnabled() {
        return BluetoothStateManager.isEnabled(this);
    }

    private void sendFiles(Bundle bundle) {
        ArrayList fileList = bundle.getParcelableArrayList("fileList");
        String btMac = bundle.getString("btMac");
        String deviceId = bundle.getString("deviceId");
        String pkgName = bundle.getString("oneHopSharePackage");
        // Device type 3 marks a PC target; the flag goes into the remote device's extras and into
        // the toast view.
        boolean isPcDevice = bundle.getInt("deviceType") == 3;

        MiShareLogger.info("NfcShareService", "send nfc files from " + pkgName + " isPC " + isPcDevice);
        // Sends only when there is a file list and at least one address. For example, btMac null
        // with an empty deviceId is skipped silently, while btMac null with a non-empty deviceId
        // still proceeds.
        if (!(btMac == null && TextUtils.isEmpty(deviceId)) && fileList != null) {
            SendTask.SendParams sendParams = new SendTask.SendParams("miNfcShare");
            Bundle extras = new Bundle();
            extras.putString("btMac", btMac);
            extras.putBoolean("is_pc", isPcDevice);
            RemoteDevice remoteDevice = new RemoteDevice.Builder().setDeviceId(deviceId).putExtras(extras).build();
            /*加 label*/
            String label = "未知来源";
            // Maps the sharing app's package to a fixed display label; any other or missing
            // package keeps the default label.
            if ("com.miui.gallery".equals(pkgName)) {
                label = "相册";
            } else if ("com.miui.screenshot".equals(pkgName)) {
                label = "截图";
            } else if ("com.android.intentresolver".equals(pkgName)) {
                label = "应用分享";
            } else if ("com.android.fileexplorer".equals(pkgName)) {
                label = "文件管理";
            }
            ShareTaskState task = TaskManager.getInstance().createTaskFromList(fileList, true);
            task.setLabel(label);
            task.setDevice(remoteDevice);
            sendParams.setTaskInfo(task).setFiles(fileList).setListener(new NfcShareSendToastView(
                    getApplicationContext(), isPcDevice));
            StatTracker.track(task.getTaskId(), "一碰传", true, false);
            ShareTask sendTask = SendTask.create(sendParams);
            // Must follow SendTask.create, which supplies the UUID used as the task title.
            task.setTitle(sendTask.getUuid());
            transferController.executeTask(sendTask);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        MiShareLogger.info("NfcShareService", "onCreate");
        this.transferController = new LyraForegroundServiceDelegate(this);
    }

    public void onDestroy() {
        // Sends the NFC_CHECK_DISABLE action to MiShareService while this service is being
        // destroyed.
        Intent intent = new Intent("com.miui.mishare.action.NFC_CHECK_DISABLE");
        intent.setClass(this, MiShareService.class);
        startService(intent);
        super.onDestroy();
        MiShareLogger.info("NfcShareService", "onDestroy");
        // Removes the listener, which is still registered if Bluetooth never changed state.
        BluetoothStateManager.getInstance().unregister(this, this.btStateListener);
        this.transferController.onDestroyed();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            MiShareLogger.info("NfcShareService", "intent is null ,ignore");
            // Each early exit hands this start id to the delegate, which may stop the service when
            // it is idle.
            this.transferController.stopSelfIfIdleById(startId);
            return super.onStartCommand(null, flags, startId);
        } else if (!LyraManager.isSupportMiShare()) {
            MiShareLogger.info("NfcShareService", "device doest support lyra");
            this.transferController.stopSelfIfIdleById(startId);
            return super.onStartCommand(intent, flags, startId);
        } else {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            MiShareLogger.debug("NfcShareService", "onStartCommand action " + action);
            // Intents that the delegate consumes for its own foreground handling end here.
            if (this.transferController.handleForegroundIntent(intent)) {
                return super.onStartCommand(intent, flags, startId);
            }
            if (extras != null) {
                if ("com.miui.mishare.action.NFC_TOUCH_TRANSFER".equals(action)) {
                    // Entering the foreground first means the denial and cancel paths below have a
                    // foreground state to stop.
                    this.transferController.bringToForeground();
                    // Drops extras from an earlier request so a pending Bluetooth wait cannot send
                    // stale files.
                    this.pendingExtras = null;
                    permissionRequester.grantPermissions(new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            MiShareLogger.debug("NfcShareService", "onGranted");
                            if (isWifiAndNfcReady()) {
                                sendFiles(extras); // 直接发送
                            } else {
                                // needEnable is fixed here. With Bluetooth on but Wi-Fi off it is
                                // false, so continuing sends at once without waiting.
                                boolean needEnable = !isBluetoothEnabled();
                                // 注册蓝牙状态监听
                                if (needEnable) {
                                    BluetoothStateManager.getInstance().register(NfcShareService.this, btStateListener);
                                }
                                // The first callback runs the cancel path and the second the
                                // continue path, each only after the user answers the dialog.
                                BluetoothWifiEnabler dialog = new BluetoothWifiEnabler(
                                        NfcShareService.this,
                                        (dialog1, which) -> onCancel(dialog1, which),
                                        (dialog1, which) -> onContinue(needEnable, extras, dialog1, which)
                                );
                                dialog.show();
                            }
                        }

                        @Override
                        public void onAgreed() {
                            MiShareLogger.debug("NfcShareService", "onCtaAgreed");
                        }

                        @Override
                        public void onDenied() {
                            MiShareLogger.debug("NfcShareService", "onDenied");
                            // 权限申请被拒绝时关闭前台服务
                            transferController.stopForegroundService();
                        }

                        private void onContinue(boolean needEnable, Bundle extras,
                                                DialogInterface dialog, int which) {
                            // When Bluetooth was off, the extras are parked for the listener
                            // registered above instead of being sent.
                            if (needEnable) {
                                pendingExtras = extras; // 蓝牙监听等待发送
                            } else {
                                sendFiles(extras); // 直接发送
                            }
                        }

                        private void onCancel(DialogInterface dialog, int which) {
                            // Cancelling leaves the foreground state and stops listening, so a
                            // later Bluetooth change sends nothing.
                            transferController.stopForegroundService();
                            // 取消蓝牙状态监听
                            BluetoothStateManager.getInstance().unregister(NfcShareService.this, btStateListener);
                        }
                    });
                }
            } else {
                // Without extras there is nothing to send, so the service may stop for this start
                // id.
                this.transferController.stopSelfIfIdleById(startId);
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }

}
