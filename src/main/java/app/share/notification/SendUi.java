/*
 * Broadcasts a send task's state with the TASK_STATE action, guarded by an internal permission.
 * Progress updates go through setCurrentTaskProgress, and the terminal calls go through
 * sendTaskState with states 5, 3 and 4. Before broadcasting, sendTaskState calls
 * updateDeviceState, which tells TransferringDeviceManager about the task's device.
 */
package app.share.notification;

import android.content.Context;
import android.content.Intent;

import com.miui.mishare.RemoteDevice;

import app.task.ShareTaskState;
import app.task.TaskManager;
import app.util2.MiShareLogger;
import app.util2.TransferErrorMessages;

import discover.TransferringDeviceManager;

/**
 * Broadcasts the state of send tasks.
 */
public interface SendUi {
    String TAG = "ISendUi";

    /**
     * Sends a progress broadcast with state 2 and the current and total sizes; unlike
     * sendTaskState, it doesn't touch TransferringDeviceManager.
     */
    default void setCurrentTaskProgress(Context context, String taskId, long currentFileSize, long totalFileSize) {
        MiShareLogger.debug(TAG, String.format("setCurrentTaskProgress(%s, %s, %s)", taskId, currentFileSize, totalFileSize));
        Intent intent = new Intent("com.miui.mishare.connectivity.TASK_STATE");
        intent.putExtra("device_id", taskId);
        ShareTaskState shareTaskState = TaskManager.getInstance().findTask(taskId);
        RemoteDevice realDevice = shareTaskState != null ? shareTaskState.getDevice() : null;
        // When the task is unknown or has no device, real_device_id is sent as an empty string
        // rather than left out.
        intent.putExtra("real_device_id", realDevice != null ? realDevice.getDeviceId() : "");
        intent.putExtra("showProgress", true);
        intent.putExtra("state", 2);
        intent.putExtra("current", currentFileSize);
        intent.putExtra("total", totalFileSize);
        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(intent, "miui.permission.USE_INTERNAL_GENERAL_API");
    }

    default void notifySuccess(Context context, String taskId) {
        sendTaskState(context, taskId, false, 0, 0, false, 5);
    }

    default void sendTaskState(Context context, String taskId, boolean remote, int errorType, int errorCode, boolean showToast, int state) {
        ShareTaskState shareTaskState = TaskManager.getInstance().findTask(taskId);
        // The device bookkeeping runs before the broadcast, so receivers see the state only after
        // TransferringDeviceManager has been updated.
        updateDeviceState(state, shareTaskState);

        Intent intent = new Intent("com.miui.mishare.connectivity.TASK_STATE");
        intent.putExtra("device_id", taskId);
        RemoteDevice realDevice = shareTaskState != null ? shareTaskState.getDevice() : null;
        intent.putExtra("real_device_id", realDevice != null ? realDevice.getDeviceId() : "");
        intent.putExtra("state", state);
        intent.putExtra("showProgress", true);
        // Only state 3 asks TransferErrorMessages for error info, passing showToast and remote on
        // to it, and attaches its message as send_fail_msg.
        if (state == 3) {
            TransferErrorMessages.ErrorInfo errorInfo = TransferErrorMessages.getErrorInfo(context, errorType, errorCode, showToast, remote);
            MiShareLogger.debug(TAG, "failed: (" + errorType + ", " + errorCode + "): " + errorInfo.shortMessage + "; " + errorInfo.message);
            MiShareLogger.info(TAG, "taskId: " + taskId);
            intent.putExtra("send_fail_msg", errorInfo.message);
        }
        // State 5 additionally carries from_one_hop = true.
        if (state == 5) {
            intent.putExtra("from_one_hop", true);
        }
        context.sendBroadcast(intent, "miui.permission.USE_INTERNAL_GENERAL_API");
    }

    /**
     * State 5 starts the device's transfer, states 3 and 4 end it, and any other state, or a null
     * task or device, does nothing.
     */
    default void updateDeviceState(int state, ShareTaskState shareTaskState) {
        RemoteDevice realDevice = shareTaskState != null ? shareTaskState.getDevice() : null;
        if (realDevice != null) {
            if (5 == state) {
                TransferringDeviceManager.getInstance().onDeviceTransferStart(realDevice);
            } else if (4 == state
                    || 3 == state) {
                TransferringDeviceManager.getInstance().onDeviceTransferEnd(realDevice);
            }
        }
    }

    default void notifyFailed(Context context, String taskId, boolean remote, int errorType, int errorCode, boolean showToast) {
        sendTaskState(context, taskId, remote, errorType, errorCode, showToast, 3);
    }

    default void notifyCanceled(Context context, String taskId) {
        sendTaskState(context, taskId, false, 0, 0, false, 4);
    }
}
