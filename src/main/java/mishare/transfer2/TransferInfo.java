package mishare.transfer2;

import com.miui.mishare.RemoteDevice;

import app.task.ShareTaskState;

/**
 * Accessors for a transfer's remote device, task state, job id and task id.
 */
public interface TransferInfo {
    RemoteDevice getDevice();
    ShareTaskState getConfig();
    String getJobId();
    String getTaskId();
}
