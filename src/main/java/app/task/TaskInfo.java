package app.task;

import com.miui.mishare.file.FileInfo;

/**
 * Mutable per-task record; only send is set by the constructor, everything else starts at Java
 * defaults.
 */
public class TaskInfo {
    public String clipSummary;
    public int count;
    public String deviceId;
    public String deviceLabel;
    public String deviceTypeName;
    public FileInfo[] files;
    public boolean finished;
    public int status;
    public int failCount;
    public String manufacturer;
    public String modelName;
    public int attempts;
    public long deviceAccount;
    public boolean isSupportedDevice;
    public long transferredBytes;
    public boolean send;
    public int errorType;
    public long startTime;

    public TaskInfo(boolean isSend) {
        send = isSend;
    }

    /**
     * True for every status except 2 and 3, so a fresh task at status 0 counts as in progress.
     */
    public boolean isInProgress() {
        int state = status;
        return state != 2 && state != 3;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean isSend) {
        send = isSend;
    }
}
