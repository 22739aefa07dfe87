package app.task;

import com.miui.mishare.file.FileInfo;

import java.util.List;

/**
 * Mutable per-task record; only send is set by the constructor, everything else starts at Java
 * defaults.
 */
public class TaskInfo {
    /**
     * The task's content URIs as strings.
     */
    public List<String> clipSummary;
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
    /**
     * Error code of the transfer; 0 while none. A failure overwrites it, a remote result only
     * fills it when still 0.
     */
    public int error;
    /**
     * Bytes received so far, updated on every progress tick; transferredBytes holds the total.
     */
    public long receivedSize;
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
