/*
 * Runs staged checks before a transfer: foreground service, then permissions, then Wi-Fi, and
 * reports the outcome to one StateListener. runPrepare runs the stages in that order, and a stage
 * that is not ready yet reports 0 and waits. The onForegroundChanged, onPermissionChanged and
 * onWifiChanged callbacks rerun runPrepare from the first stage while a listener is set. A final
 * code (1 success, 2, 3 or 4 error) goes through finishWithState, which cancels timeouts and drops
 * the listener so later callbacks are ignored. The 30 s timeouts report through notifyState and
 * leave the listener set.
 */
package app.task;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.miui.mishare.connectivity.NetworkUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;
import com.miui.mishare.connectivity.MiShareUtils;

import app.util2.MiShareLogger;
import app.util2.NotificationUtil;

import region.RegionFlags;

import mishare.transfer2.PermissionHelper;

/**
 * 在传输前执行相关检查
 * 1. 前台服务启动
 * 2. 权限申请
 * 3. wifi 启动
 */
public class PrepareHelper {
    private static final String TAG = "PrePareHelper";
    private static final String START_MISHARE_FOREGROUND = "com.miui.mishare.action.START_MISHARE_FOREGROUND";
    private static final int MSG_WHAT_TIMEOUT = 1;
    private static final int MSG_WHAT_FOREGROUND_TIMEOUT = 2;
    private static final int PREPARE_NONE = 0;
    private static final int PREPARE_WIFI_SUCCESS = 1;
    private static final int ERROR_SHARE = 2;
    private static final int ERROR_WIFI = 3;
    private static final int ERROR_FOREGROUND = 4;
    /**
     * mode decides only whether isShareReady passes true as the last checkAndRequest argument,
     * which happens for send.
     */
    private static final int MODE_RECEIVE = 0;
    private static final int MODE_SHARE = 1;

    private final Service service;
    private final Handler handler;
    private boolean inForeground = false;
    /**
     * Set while a startForegroundService request is outstanding, so repeated runPrepare calls do
     * not send it again.
     */
    private boolean startedForeground = false;
    private StateListener listener;
    private int mode;

    public interface StateListener {
        /**
         * @param error 0: 准备中 1: 准备完成 2: 权限错误 3: wifi 开启错误 4: 前台服务启动错误
         */
        void onStateChanged(int error);
    }

    public PrepareHelper(Service service) {
        this.service = service;
        // The main looper makes both timeouts, and the listener calls they make, run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_WHAT_TIMEOUT:
                        MiShareLogger.warn(TAG, "timeout happened. Ing ");
                        notifyState(ERROR_WIFI);
                        break;

                    case MSG_WHAT_FOREGROUND_TIMEOUT:
                        MiShareLogger.warn(TAG, "timeout happened. Ing ");
                        // Clearing the flag lets the next runPrepare send the foreground request
                        // again.
                        startedForeground = false;
                        notifyState(ERROR_FOREGROUND);
                        break;
                }
            }
        };
    }

    /**
     * Returns true only once the service is confirmed in the foreground. The first call starts the
     * foreground service and a 30 s timeout. Later calls return false without starting again until
     * onForegroundChanged or the foreground timeout clears startedForeground.
     */
    private boolean startForegroundIfNeeded() {
        MiShareLogger.debug(TAG, "bringForeground " + inForeground + ", " + startedForeground);
        if (inForeground || startedForeground) {
            return inForeground;
        }
        startedForeground = true;
        Intent intent = new Intent(service.getApplicationContext(), service.getClass());
        intent.setAction(START_MISHARE_FOREGROUND);
        service.startForegroundService(intent);
        scheduleTimeout(MSG_WHAT_FOREGROUND_TIMEOUT);
        return false;
    }

    private boolean isShareReady() {
        boolean verifyTriggerDailog = mode == MODE_SHARE;
        return PermissionHelper.checkAndRequest(service, false, false, verifyTriggerDailog);
    }

    /**
     * Returns 1 when Wi-Fi is already on, 0 while enabling is underway, or 3 when enabling fails
     * below Android Q. For example, with Wi-Fi off on Q or later and setWifiEnabled returning
     * false, it opens the Wi-Fi settings, shows the toast, arms a 30 s timeout and returns 0, so
     * runPrepare waits for onWifiChanged or the timeout (error 3).
     */
    private int enableWifi() {
        WifiManager manager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            MiShareLogger.debug(TAG, "wifi is enabled");
            return PREPARE_WIFI_SUCCESS;
        }
        if (manager.setWifiEnabled(true)) {
            MiShareLogger.debug(TAG, "wifi is enabling");
            // This 0 equals PREPARE_NONE, so runPrepare keeps waiting for onWifiChanged, and no
            // timeout is armed on this path.
            return 0;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            MiShareLogger.error(TAG, "wifi enable failed");
            showWifiDisabledToast();
            return ERROR_WIFI;
        }
        MiShareLogger.debug(TAG, "wifi is enabling, use panel");
        NetworkUtils.openWifiSettings(service);
        MiShareUtils.collapseStatusBar(service);
        showWifiDisabledToast();
        scheduleTimeout(MSG_WHAT_TIMEOUT);
        return PREPARE_NONE;
    }

    private boolean hasListener() {
        return listener != null;
    }

    private void notifyState(int error) {
        MiShareLogger.debug(TAG, "notify " + error);
        if (listener != null) {
            listener.onStateChanged(error);
        }
    }

    private void finishWithState(int error) {
        // Timeouts are cancelled before notifying so a pending timeout cannot report after the
        // final state. The listener is dropped afterwards, which makes restartPrepare ignore later
        // callbacks.
        cancelTimeouts();
        notifyState(error);
        listener = null;
    }

    private void runPrepare() {
        int prepareState;
        // Short-circuit order: permissions are checked only once the foreground is confirmed, and
        // Wi-Fi only after both pass.
        if (!startForegroundIfNeeded() || !isShareReady()) {
            prepareState = PREPARE_NONE;
        } else {
            prepareState = enableWifi();
        }
        // Only 0 keeps the listener attached. Every other code, including success (1), ends the
        // prepare.
        if (prepareState == PREPARE_NONE) {
            notifyState(PREPARE_NONE);
        } else {
            finishWithState(prepareState);
        }
    }

    private void cancelTimeouts() {
        // A null token removes every pending message, so both timeout kinds are cancelled
        // together.
        handler.removeCallbacksAndMessages(null);
    }

    private void scheduleTimeout(int message) {
        handler.sendEmptyMessageDelayed(message, 30000);
    }

    private void showWifiDisabledToast() {
        int toastResId = RegionFlags.isGlobal ? R.string.wifi_is_not_enabled : R.string.wifi_is_not_enabled_china;
        ToastUtil.showToastById(service, toastResId, Toast.LENGTH_SHORT);
    }

    /**
     * A null listener means the prepare already finished or was reset, so the callback is only
     * logged.
     */
    private void restartPrepare(String reason) {
        if (!hasListener()) {
            MiShareLogger.debug(TAG, reason + " when stopped");
            return;
        }
        // The previous stage's timeout is cancelled before rerunning, so it cannot fire after that
        // stage has progressed.
        cancelTimeouts();
        runPrepare();
    }

    public boolean isStartedForeground() {
        return startedForeground;
    }

    public void onForegroundChanged(boolean result) {
        MiShareLogger.debug(TAG, "foreground " + result + ", mService=" + service);
        if (result) {
            inForeground = true;
            startedForeground = false;
            NotificationUtil.startForegroundNotification(service);
            restartPrepare("Foreground");
        } else {
            // A refused foreground stops the service and ends the prepare with error 4.
            inForeground = false;
            startedForeground = false;
            service.stopForeground(true);
            service.stopSelf();
            finishWithState(ERROR_FOREGROUND);
        }
    }

    public void onPermissionChanged(boolean result) {
        MiShareLogger.debug(TAG, "permission change " + result);
        if (result) {
            restartPrepare("Permission");
        } else {
            finishWithState(ERROR_SHARE);
        }
    }

    public void onWifiChanged(boolean result) {
        MiShareLogger.debug(TAG, "wifi change " + result);
        if (result) {
            restartPrepare("Wifi");
        } else {
            finishWithState(ERROR_WIFI);
        }
    }

    public void startPrepareForSend(StateListener listener) {
        mode = MODE_SHARE;
        // reset clears any earlier listener and timeouts but keeps inForeground and
        // startedForeground, so a confirmed foreground carries over into the new prepare.
        reset();
        this.listener = listener;
        MiShareLogger.debug(TAG, "start prepare");
        runPrepare();
    }

    public void startPrepareForReceive(StateListener listener) {
        mode = MODE_RECEIVE;
        reset();
        this.listener = listener;
        MiShareLogger.debug(TAG, "start prepare");
        runPrepare();
    }

    public void reset() {
        MiShareLogger.debug(TAG, "stop");
        listener = null;
        cancelTimeouts();
    }

}
