/*
 * Process-wide registry of share tasks keyed by task id, and the fan-out point for their events.
 * Creation methods build a ShareTaskState with this manager as its event listener, fill its
 * TaskInfo from the MiShareTask and remote device, and store it; lookups and removal go through
 * the same map. Each state callback records statistics where needed and forwards to every
 * registered TaskListener. One-hop tasks are created empty first and filled later by
 * updateTaskForOneHop under the same id.
 */
package app.task;

import android.content.Context;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.tap.TapSendData;

import app.devices.DeviceModelNames;
import app.device.DiscoveredDevice;
import app.mishare.util.ShareFileUtils;
import stats.StatTracker;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskManager implements ShareTaskState.TaskEventListener {

    private final Context context;
    /**
     * Concurrent map, so lookups, creation and removal can come from different threads.
     */
    private final ConcurrentHashMap<String, ShareTaskState> mTaskMap;
    /**
     * Copy-on-write list: each dispatch iterates a snapshot, so listeners added or removed during
     * a callback don't disturb it.
     */
    private final List<TaskListener> mTaskListeners;

    /**
     * Holder idiom: the instance is built on the first getInstance call, under the JVM's
     * class-initialisation locking.
     */
    private abstract static class InstanceHolder {
        private static final TaskManager mInstance = new TaskManager();
    }

    private TaskManager() {
        mTaskMap = new ConcurrentHashMap<>();
        mTaskListeners = new CopyOnWriteArrayList<>();
        context = MiShareApplication.getInstance();
    }

    public static TaskManager getInstance() {
        return InstanceHolder.mInstance;
    }

    public void addListener(TaskListener listener) {
        mTaskListeners.add(listener);
    }

    public void removeListener(TaskListener listener) {
        mTaskListeners.remove(listener);
    }

    /**
     * Marks every state ended without removing it, so isTaskEnded turns true while findTask still
     * returns the state.
     */
    public void destroyAll() {
        for (ShareTaskState state : mTaskMap.values()) {
            state.markEnded();
        }
    }

    public void cancelPendingTasks() {
        MiShareLogger.debug("TaskManager", "cancel pending task");
        for (Map.Entry<String, ShareTaskState> entry : mTaskMap.entrySet()) {
            TaskInfo status = entry.getValue().getStatus();
            // Only receive tasks still at status 0 are failed and then given status code 8;
            // sending tasks and tasks at other statuses are left alone.
            if (!status.send && status.status == 0) {
                entry.getValue().markFailed(false,2);
                entry.getValue().setStatusCode(8);
            }
        }
    }

    public ShareTaskState createTask(MiShareTask task, boolean send) {
        return createTaskWithData(task, send, null);
    }

    public ShareTaskState createTaskWithData(MiShareTask task, boolean send, TapSendData sendData) {
        ShareTaskState state;

        MiShareLogger.debug("TaskManager", "create task! taskId: " + task.taskId + " from send: " + send);

        // The state gets this manager as its listener, so its events come back through the
        // callbacks below.
        state = new ShareTaskState(task, send, this);

        TaskInfo taskInfo = state.getStatus();
        taskInfo.count = task.count;
        taskInfo.clipSummary = ShareFileUtils.getUriStrings(task);

        state.sendData = sendData;

        updateDevice(state, task.device);

        // Registered last, after TaskInfo and device are filled. An existing entry with the same
        // id is replaced, and a null taskId is rejected by ConcurrentHashMap.
        mTaskMap.put(task.taskId, state);
        return state;
    }

    /**
     * Wraps a list of items in a new task with a generated id, with count set to the list size.
     */
    public ShareTaskState createTaskFromList(List list, boolean isSend) {
        MiShareTask task = new MiShareTask();
        task.count = list.size();
        task.clipData = ShareFileUtils.buildClipData(list);
        task.taskId = DiscoveredDevice.generateId(false);
        return createTask(task, isSend);
    }

    public ShareTaskState findTask(String taskId) {
        MiShareLogger.debug("TaskManager", "findTask taskId: " + taskId);
        // Null or empty ids return null before the map lookup, which ConcurrentHashMap would
        // reject for null.
        if (TextUtils.isEmpty(taskId)) {
            return null;
        }

        return mTaskMap.get(taskId);
    }

    /**
     * A null device leaves the task and its TaskInfo unchanged apart from the log line.
     */
    public void updateDevice(ShareTaskState taskState, RemoteDevice device) {
        MiShareLogger.info("TaskManager", "update device info! device is null " + (device == null));

        TaskInfo taskInfo = taskState.getStatus();
        if (device != null) {
            MiShareLogger.info("TaskManager", " deviceName: " + DeviceUtil.getNickname(device));
            taskState.getTask().device = device;
            taskInfo.isSupportedDevice = DeviceUtil.isPcManagerDevice(device);

            taskInfo.deviceAccount = device.getExtras().getLong("device_account", 0L);

            taskInfo.deviceId = device.getDeviceId();

            String manufacturer;
            // Hyper-connect devices get a fixed manufacturer string; others are resolved from the
            // "mc" extra.
            if (DeviceUtil.isHyperConnectType(device)) {
                manufacturer = "Apple";
            } else {
                manufacturer = DeviceModelNames.getManufacturerName(context, device.getExtras().getInt("mc"));
            }
            taskInfo.modelName = device.getExtras().getString("model");

            String deviceTypeName = DeviceModelNames.getDeviceCodename(device.getExtras().getInt("dc"));
            // Placeholder results are normalised for statistics: "Unknown" becomes "nothing", and
            // the unrecognised-manufacturer text becomes "PC".
            taskInfo.deviceTypeName = deviceTypeName.equals("Unknown") ? "nothing" : deviceTypeName;
            taskInfo.manufacturer = manufacturer.equals(context.getString(R.string.unrecognized_manufacture)) ? "PC" : manufacturer;

            taskInfo.deviceLabel = StatTracker.getDeviceLabel(device);
        }
    }

    /**
     * True while the task is known and has not ended.
     */
    public boolean isTaskActive(String taskId) {
        ShareTaskState state = findTask(taskId);
        return (state != null) && !state.isEnded();
    }

    /**
     * Also false for an unknown id, so it is not the negation of isTaskActive.
     */
    public boolean isTaskEnded(String taskId) {
        ShareTaskState state = findTask(taskId);
        return (state != null) && state.isEnded();
    }

    @Override
    public void onFilesSelected(ShareTaskState taskState) {
        TaskInfo taskInfo = taskState.getStatus();
        if (taskInfo.send) {
            // Statistics differ by direction: sends report elapsed time since start, receives
            // since creation.
            StatTracker.trackSendResult(taskInfo, taskState.getLabel(), taskState.getElapsedSinceStarted(), taskState.isHandledByLyra());
        } else {
            StatTracker.trackReceiveResult(taskState.getStatus(), taskState.getElapsedSinceCreated(), taskState.isHandledByLyra(), true);
        }
        mTaskListeners.forEach((listener) -> notifyTaskSuccess(taskState, listener));
    }

    @Override
    public void onFileListChanged(ShareTaskState taskState) {
        mTaskListeners.forEach((listener) -> notifyFileProcessSuccess(taskState, listener));
    }

    @Override
    public void onProgressChanged(ShareTaskState taskState, long currentBytes, long totalBytes) {
        mTaskListeners.forEach((listener) -> notifyProgressChanged(taskState, currentBytes, totalBytes, listener));
    }

    @Override
    public void onRemoteError(ShareTaskState taskState, int error, int detailError, boolean isRemote) {
        // Errors are tracked under a label built from both codes; for example, error 5 with detail
        // 3 gives "verify-error-5:3".
        StatTracker.trackError("verify-error-" + error + ":" + detailError, taskState.isHandledByLyra(), taskState.getStatus().send);
        mTaskListeners.forEach((listener) -> notifyTaskFailure(taskState, error, isRemote, listener));
    }

    @Override
    public void onTaskFailed(ShareTaskState taskState) {
        // A failed task is reported to listeners as cancelled.
        mTaskListeners.forEach((listener) -> notifyTaskCancelled(taskState, listener));
    }

    @Override
    public void onTaskStarted(ShareTaskState taskState) {
        mTaskListeners.forEach((listener) -> notifyTaskWorking(taskState, listener));
    }


    @Override
    public void onCreateAdvanceChannel(ShareTaskState taskState) {
        mTaskListeners.forEach((listener) -> notifyCreateAdvanceChannel(taskState, listener));
    }

    private static void notifyProgressChanged(ShareTaskState task, long currentBytes, long totalBytes, TaskListener taskListener) {
        taskListener.onTaskProgressChanged(task, currentBytes, totalBytes);
    }

    private static void notifyTaskSuccess(ShareTaskState task, TaskListener taskListener) {
        taskListener.onTaskSuccess(task);
    }

    private static void notifyFileProcessSuccess(ShareTaskState task, TaskListener taskListener) {
        taskListener.onTaskFileProcessSuccess(task);
    }

    private static void notifyTaskCancelled(ShareTaskState task, TaskListener taskListener) {
        taskListener.onTaskCancelled(task);
    }

    private static void notifyCreateAdvanceChannel(ShareTaskState task, TaskListener taskListener) {
        taskListener.onCreateAdvanceChannel(task);
    }

    private static void notifyTaskWorking(ShareTaskState task, TaskListener taskListener) {
        taskListener.onTaskWorking(task);
    }

    private static void notifyTaskFailure(ShareTaskState task, int error, boolean isRemote, TaskListener taskListener) {
        taskListener.onTaskFailure(task, error, isRemote);
    }

    public ShareTaskState createOneHopTask(boolean isSend, RemoteDevice device) {
        MiShareLogger.debug("TaskManager", "create task for onehop! is send: " + isSend + " deviceName: " + DeviceUtil.getNickname(device));
        ShareTaskState state;
        MiShareTask task;

        task = new MiShareTask();
        task.taskId = DiscoveredDevice.generateId(false);

        MiShareLogger.debug("TaskManager", "create task for onehop! taskId: " + task.taskId);

        state = new ShareTaskState(task, isSend, this);
        // Created with no files or count; updateTaskForOneHop later copies them in under this id.
        state.markNeedsRefresh();

        updateDevice(state, device);
        mTaskMap.put(task.taskId, state);

        return state;
    }

    public void updateTaskForOneHop(String taskId, MiShareTask task, TapSendData sendData) {
        MiShareLogger.debug("TaskManager", "updata task for onehop! taskId: " + taskId);

        ShareTaskState state = findTask(taskId);
        // An unknown id is ignored, so createOneHopTask must have registered the id first.
        if (state != null) {
            copyTaskFields(state.getTask(), task);
            TaskInfo taskInfo = state.getStatus();
            taskInfo.count = task.count;
            taskInfo.clipSummary = ShareFileUtils.getUriStrings(task);
            state.sendData = sendData;
            updateDevice(state, task.device);
        }
    }

    /**
     * Copies content fields only; target.taskId stays, so the state keeps its registry key. The
     * device is kept when the source has none, while the other fields are overwritten even with
     * null or zero.
     */
    public void copyTaskFields(MiShareTask target, MiShareTask source) {
        target.count = source.count;

        if (source.device != null) {
            target.device = source.device;
        }

        target.clipData = source.clipData;
        target.deviceX = source.deviceX;
        target.deviceY = source.deviceY;
        target.mimeType = source.mimeType;
        target.send = source.send;
        target.tbWidth = source.tbWidth;
        target.tbHeight = source.tbHeight;
    }

    public void removeTask(String taskId) {
        // The stat hook runs for any non-empty id, whether or not the map held it; empty ids are
        // only logged.
        if (!TextUtils.isEmpty(taskId)) {
            StatTracker.onTaskRemoved();
            mTaskMap.remove(taskId);
        }
        MiShareLogger.debug("TaskManager", "remove task! taskId = " + taskId);
    }

    public interface TaskListener {
        void onCreateAdvanceChannel(ShareTaskState taskState);

        void onTaskCancelled(ShareTaskState taskState);

        void onTaskFailure(ShareTaskState taskState, int error, boolean isRemote);

        void onTaskFileProcessSuccess(ShareTaskState taskState);

        void onTaskProgressChanged(ShareTaskState taskState, long currentBytes, long totalBytes);

        void onTaskSuccess(ShareTaskState taskState);

        void onTaskWorking(ShareTaskState taskState);
    }
}
