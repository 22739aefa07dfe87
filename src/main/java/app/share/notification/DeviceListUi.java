/*
 * Reports a send task's state and progress to the device list: state 2 becomes a progress update,
 * and other states go out as a TASK_STATE broadcast. For failed sends it attaches an error
 * message.
 */
package app.share.notification;

import android.content.Context;
import android.content.Intent;

import app.task.ShareTaskState;
import app.util2.MiShareLogger;
import app.util2.DeviceUtil;
import app.util2.TransferErrorMessages;

public class DeviceListUi implements SendUi {
    public void setDeviceState(Context context, ShareTaskState taskState, int state) {
        MiShareLogger.debug("DeviceListUi",String.format("setCurrentDeviceState(%s, %d)", taskState.getTaskId(), state));
        // State 5 is sent as 2 when getMiuiBigVersion is below 12.
        if (state == 5 && DeviceUtil.getMiuiBigVersion() < 12) {
            state = 2;
        }
        if (state == 2) {
            // Passing 0 of 0 bytes meets the sent-equals-total check in updateDeviceState, so
            // progress is set unless the status is 3.
            updateDeviceState(context, taskState, 0, 0);
        } else {
            updateDeviceState(state, taskState);
            Intent intent = new Intent("com.miui.mishare.connectivity.TASK_STATE");
            intent.putExtra("device_id", taskState.getTaskId());
            intent.putExtra("state", state);
            intent.putExtra("showProgress", true);
            // Only failed sends (state 3) get an error message, looked up from the status's error
            // type and error code.
            if (taskState.getStatus().send && state == 3) {
                int code = taskState.getStatus().errorType;
                int subcode = taskState.getStatus().error;
                TransferErrorMessages.ErrorInfo info = TransferErrorMessages.getErrorInfo(context, code, subcode, taskState.getStatus().finished, DeviceUtil.isPcManagerDevice(taskState.getDevice()));
                if (info != null) {
                    MiShareLogger.debug("DeviceListUi","failed: (" + code + ", " + subcode + "): " + info.shortMessage + "; " + info.message);
                    intent.putExtra("send_fail_msg", info.message);
                }
            }
            // The broadcast goes only to receivers that hold this permission.
            context.sendBroadcast(intent, "miui.permission.USE_INTERNAL_GENERAL_API");
        }
    }

    public void updateDeviceState(Context context, ShareTaskState taskState, long sentBytes, long totalBytes) {
        int state = taskState.getStatus().status;
        // Status 3 skips progress entirely; status 2 skips it until sent equals total.
        if (state != 3 && (state != 2 || sentBytes == totalBytes)) {
            setCurrentTaskProgress(context, taskState.getTaskId(), sentBytes, totalBytes);
        }
    }
}
