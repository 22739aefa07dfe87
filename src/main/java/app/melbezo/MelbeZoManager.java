/*
 * Runs file sharing with nearby devices through a hierarchical state machine on the main looper:
 * public methods and the connectivity callbacks only post numbered messages, and the states do the
 * work. EnablingState binds the Connectivity service, turns wifi on and may advertise.
 * InactiveState and ActiveState then run discovery and keep per-device send queues, while the
 * Exporting, Connecting and Connected states prepare transfer configs, connect and send files
 * before DisconnectingState waits for the link to close. The states share connectionManager,
 * discoveredDevices, the send count in ActiveState and the task maps in ExportingState and
 * ConnectedState. Transfer callbacks track speed and post throttled progress to the main handler.
 */
package app.melbezo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;

import com.miui.mishare.AdvertisingConfig;
import com.miui.mishare.AdvertisingListener;
import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.ConnectionListener;
import com.miui.mishare.Connectivity;
import com.miui.mishare.DeviceConnection;
import com.miui.mishare.DiscoveryConfig;
import com.miui.mishare.DiscoveryListener2;
import com.miui.mishare.FileTransferConfig;
import com.miui.mishare.FileTransferListener;
import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.Mission;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.MirrorManagerHelper;
import com.miui.mishare.connectivity.NetworkUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.ToastUtil;
import com.miui.mishare.file.FileInfo;

import broadcast.LocalBroadcastHelper;
import app.lyra.LyraManager;
import app.mishare.util.ShareFileUtils;
import app.notification2.Notifier;
import app.reflect.UserIdUtils;
import region.RegionFlags;
import com.android.internal.util.IState;
import com.android.internal.util.State;
import com.miui.mishare.connectivity.StateMachineBase;
import stats.StatTracker;
import app.status.GlobalStatusManager;
import app.task.ShareController;
import app.task.ShareService;
import app.task.ShareTaskState;
import app.task.TaskInfo;
import app.task.TaskManager;
import app.util.ByteUtils;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;
import mishare.transfer2.SpeedRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Each ShareController call becomes one state machine message: sendTask 5, cancel 6, startDiscover
 * 3, stopDiscover 4, and screen changes 26 or 27.
 */
public class MelbeZoManager implements ShareController {
    /**
     * Created and bound by message 23 in EnablingState and set back to null on disable, so every
     * use goes through acceptIfNotNull and is skipped while unbound.
     */
    private Connectivity connectionManager;
    private final Context context;
    /**
     * Read once at construction; while it is false, DisabledState does not move on to
     * EnablingState.
     */
    private final boolean hasSettingsPermission;
    /**
     * Maps a task id to an IThumbnailCallback; requestThumbnail fills it and message 22 takes each
     * entry out once.
     */
    private final HashMap thumbnailCallbacks;
    private final ShareStateMachine stateMachine;
    private final ShareService shareListener;
    private final Notifier notifier;
    /**
     * Maps a device id to the last RemoteDevice reported by discovery; message 15 swaps it into
     * received tasks, and stopping or pausing discovery clears it.
     */
    private final ConcurrentHashMap discoveredDevices;
    /**
     * Runs on the same main looper as the state machine; used for progress posts, failed-task
     * posts and the delayed advertising stop.
     */
    private final Handler mainHandler;
    private final DiscoveryListener2 discoveryCallback;

    /**
     * Last state number reported to shareListener: 1 in DisabledState, 2 in EnablingState, 3 in
     * InactiveState with wifi on, 4 in ActiveState and 6 once connected. Every change goes through
     * updateState.
     */
    private int state;
    /**
     * Set by startDifferentAccountAdvertising() and cleared by stopDifferentAccountAdvertising(). It decides whether advertising is started
     * after wifi comes up (message 29) and restarted on message 26.
     */
    private boolean advertisingForOtherAccount;
    /**
     * Posted 10000 ms after a screen-off (message 27) and removed on screen-on (26), so
     * advertising stops only when the screen stays off that long.
     */
    private final Runnable stopAdvertisingRunnable;
    /**
     * Turns connection events into messages: 13 on authorize, 14 on state 3, 15 on a received
     * mission, 16 on a peer cancel, and 21 on failure or disconnect.
     */
    private final ConnectionListener transferCallback;
    /**
     * Advertising success becomes 9 and failure 10; an incoming connection becomes 12, with its
     * ConnectionConfig stored under the key config, which connectDevice reads back.
     */
    private final AdvertisingListener advertiseCallback;
    /**
     * Per-task bookkeeping keyed by task id. Entries are created in onConfirmed, so a task that is
     * never confirmed gets no speed records and no finished-file count.
     */
    private final FileTransferListener fileTransferCallback;

    /**
     * Every field the states use is assigned before stateMachine.start() at the end of the
     * constructor.
     */
    public MelbeZoManager(Context context, Notifier notifier, ShareService shareListener) {
        this.thumbnailCallbacks = new HashMap();
        this.discoveredDevices = new ConcurrentHashMap();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.discoveryCallback = new DiscoveryListener2() {
            @Override
            public void onDeviceChanged(RemoteDevice device) {
                // put replaces any earlier entry for the same id, so repeated updates keep one
                // entry per device.
                MelbeZoManager.this.discoveredDevices.put(device.getDeviceId(), device);
                MelbeZoManager.this.notifyDeviceChanged(device);
            }

            @Override
            public void onDeviceLost(String deviceId) {
                // A device is reported lost only if it was in the map, so a duplicate or unknown
                // loss is ignored.
                RemoteDevice remoteDevice = (RemoteDevice) MelbeZoManager.this.discoveredDevices.remove(deviceId);
                if (remoteDevice != null) {
                    MelbeZoManager.this.notifyDeviceLost(remoteDevice);
                }
            }

            @Override
            public void onDiscoverFailure(int errorCode) {
                MiShareLogger.error("MelbeZo", "onDiscoverFailure(" + errorCode + ")");
                // A discovery failure is handled the same way as stopDiscover (message 4).
                MelbeZoManager.this.stateMachine.sendMessage(4);
            }
        };
        this.stopAdvertisingRunnable = new Runnable() {
            private void stopAdvertisingForScreenOff(Connectivity connectivity) {
                MiShareLogger.debug("MelbeZo", "mStopAdvertisingForScreenOffRunnable runnable");
                connectivity.stopAdvertising(MelbeZoManager.this.advertiseCallback);
            }

            @Override
            public void run() {
                MelbeZoManager melbeZoManager = MelbeZoManager.this;
                // Does nothing once a disable has set connectionManager to null.
                MiShareUtils.acceptIfNotNull(melbeZoManager.connectionManager, (Consumer<Connectivity>) d -> stopAdvertisingForScreenOff(d));
            }
        };
        this.transferCallback = new ConnectionListener() {

            // Holds connections that already produced message 21 through onConnectionFailure;
            // onStateChanged checks it to avoid a second 21 for the same connection.
            private final HashSet connectFailedDevices = new HashSet();

            @Override
            public void onFileReceived(DeviceConnection deviceConnection, Mission mission) {
                MiShareLogger.debug("MelbeZo", "onFileReceived(" + deviceConnection + ", " + mission + ")");
                // Builds an incoming task (send = false) from the mission and registers it with
                // TaskManager before handing it to the state machine.
                MiShareTask miShareTask = new MiShareTask();
                miShareTask.send = false;
                miShareTask.device = deviceConnection.getDevice();
                miShareTask.taskId = mission.taskId;
                miShareTask.count = mission.fileCount;
                miShareTask.mimeType = mission.mimeType;
                miShareTask.tbWidth = mission.tbWidth;
                miShareTask.tbHeight = mission.tbHeight;
                miShareTask.clipData = ShareFileUtils.buildClipDataFromArray(mission.uris);
                MiShareLogger.debug("MelbeZo", "onFileReceived add task:" + miShareTask.taskId);
                ShareTaskState task = TaskManager.getInstance().createTask(miShareTask, false);
                // Holds the mission total; onTaskProgress passes it as the total for every
                // progress update of this task.
                task.getStatus().transferredBytes = mission.totalSize;
                task.setMission(mission);
                stateMachine.sendMessage(15, task);
            }

            @Override
            public void onAuthorize(DeviceConnection deviceConnection, String deviceId) {
                MiShareLogger.debug("MelbeZo", "onAuthorize(" + deviceConnection + ", " + deviceId + ")");
                stateMachine.sendMessage(13, deviceConnection);
            }

            @Override
            public void onFileCancelled(DeviceConnection deviceConnection, String taskId, int reason) {
                MiShareLogger.debug("MelbeZo", "onFileCancelled(" + deviceConnection + ", " + taskId + ", " + reason + ")");
                // arg1 set to 1 makes message 16 mark the task failed with the peer notified; arg2
                // carries the reason.
                stateMachine.sendMessage(16, 1, reason, taskId);
            }

            @Override
            public void onConnectionFailure(DeviceConnection deviceConnection, int failureCode) {
                MiShareLogger.info("MelbeZo", "onConnectionFailure(" + deviceConnection + ", " + failureCode + ")");
                StatTracker.recordConnectFailure(failureCode);
                // arg1 carries the failure code, which ExportingState reports as a connect error
                // instead of the default transfer code 5.
                stateMachine.sendMessage(21, failureCode, 0);
                // For codes other than 126 and 3 the connection is remembered, so its later state
                // 0 change sends no second 21. For those two codes that state change sends another
                // 21.
                if (failureCode != 126 && failureCode != 3) {
                    connectFailedDevices.add(deviceConnection);
                }
            }

            @Override
            public void onStateChanged(DeviceConnection deviceConnection, int newState) {
                MiShareLogger.debug("MelbeZo", "onStateChanged(" + deviceConnection + ", " + newState + ")");
                if (stateMachine == null) {
                    MiShareLogger.warn("MelbeZo", "no state machine!");
                } else if (newState != 0) {
                    if (newState != 3) {
                        return;
                    }
                    stateMachine.sendMessage(14);
                } else if (!connectFailedDevices.remove(deviceConnection)) {
                    stateMachine.sendMessage(21);
                }
            }
        };
        this.advertiseCallback = new AdvertisingListener() {

            @Override
            public void onAdvertiseFailure(int errorCode) {
                stateMachine.sendMessage(10);
            }

            @Override
            public void onAdvertiseSuccess() {
                MiShareLogger.debug("MelbeZo", "onAdvertiseSuccess");
                stateMachine.sendMessage(9);
            }

            @Override
            public void onDeviceConnecting(RemoteDevice remoteDevice, ConnectionConfig connectionConfig) {
                MiShareLogger.debug("MelbeZo", "onDeviceConnecting");
                // The device rides in obj and the config in the data bundle; the two are read back
                // together in connectDevice.
                Message message = stateMachine.obtainMessage(12, remoteDevice);
                Bundle bundle = new Bundle();
                bundle.putParcelable("config", connectionConfig);
                message.setData(bundle);
                stateMachine.sendMessage(message);
            }
        };
        this.fileTransferCallback = new FileTransferListener() {

            private TaskInfo taskInfo;
            private final Map startTimes = new ConcurrentHashMap();
            private final Map transferCounts = new ConcurrentHashMap();
            private final Map speedRecorders = new ConcurrentHashMap();

            private void increaseTransferCount(String taskId) {
                // computeIfPresent leaves the count absent for a task that was never confirmed, so
                // onCompleted then reports 0 finished files.
                transferCounts.computeIfPresent(taskId, (BiFunction<String, Integer, Integer>) (key, count) -> count + 1);
            }

            @Override
            public void onCancelled(String taskId, boolean notifyPeer, int errorCode) {
                MiShareLogger.debug("MelbeZo", "onCancelled(" + taskId + ", " + notifyPeer + ", " + errorCode + ")");
                stateMachine.sendMessage(20, TransferResult.createCancelled(taskId, notifyPeer, errorCode));
            }

            @Override
            public void onCompleted(String taskId, FileInfo[] fileInfos) {
                ShareTaskState taskState = TaskManager.getInstance().findTask(taskId);
                // Completion statistics are recorded only for send tasks whose device passes
                // hasTurboModeKey and that have a speed recorder.
                if (taskState != null && taskState.getStatus().send && DeviceUtil.hasTurboModeKey(taskState.getDevice())) {
                    SpeedRecorder speedRecorder = (SpeedRecorder) speedRecorders.get(taskId);
                    if (speedRecorder != null) {
                        speedRecorder.markEnd();
                        // The turbo flag is true only when both the device and the setting enable
                        // it.
                        StatTracker.recordCompletion(speedRecorder.getAverageSpeed(), speedRecorder.getMaxSpeed(), speedRecorder.getTotalBytes(), speedRecorder.getElapsedTime(), (Integer) transferCounts.getOrDefault(taskId, 0), DeviceUtil.getTurboMode(taskState.getDevice()) && SettingsUtils.isTurboModeEnabled(context), "联盟", false, false);
                        MiShareLogger.debug("MelbeZo-FileTransferCallback", String.format("avg-speed=%10s max-speed=%10s", ByteUtils.formatSpeed(speedRecorder.getAverageSpeed()), ByteUtils.formatSpeed(speedRecorder.getMaxSpeed())));
                    }
                }
                MiShareLogger.debug("MelbeZo", "onCompleted(" + taskId + ", " + Arrays.toString(fileInfos) + ")");
                // The finished-file count becomes the result's fileCount, which
                // handleTransferFinish passes to onFilesSelected.
                stateMachine.sendMessage(20, TransferResult.createCompleted(taskId, fileInfos, (Integer) transferCounts.getOrDefault(taskId, 0)));
            }

            @Override
            public void onConfirmed(final String taskId, final long fileSize) {
                MiShareLogger.debug("MelbeZo", "onConfirmed(" + taskId + ")");
                // putIfAbsent keeps the existing bookkeeping when a task is confirmed twice.
                // startTimes starts at 0, so the first onProgress always posts.
                startTimes.putIfAbsent(taskId, 0L);
                transferCounts.putIfAbsent(taskId, 0);
                speedRecorders.putIfAbsent(taskId, new SpeedRecorder());
                ShareTaskState task = TaskManager.getInstance().findTask(taskId);
                if (task != null) {
                    // Kept for onError, which records failures with the status of the latest
                    // confirmed task that TaskManager knew.
                    taskInfo = task.getStatus();
                }
                // handleStart runs on the main handler and reports fileSize as the starting
                // progress.
                postToMain(() -> handleStart(taskId, fileSize));
            }

            @Override
            public void onError(String taskId, int type, int reason) {
                MiShareLogger.debug("MelbeZo", "onError(" + taskId + ", " + type + ", " + reason + ")");
                ShareTaskState task = TaskManager.getInstance().findTask(taskId);
                if (task != null) {
                    // The reason is stored on the task and the failure is recorded; no state
                    // machine message is sent from here.
                    task.setStatusCode(reason);
                }
                TaskInfo taskInfo = this.taskInfo;
                if (taskInfo != null) {
                    StatTracker.recordFailure(taskInfo.isSupportedDevice, reason, taskInfo.modelName, taskInfo.send);
                }
            }

            private void handleFinish(String taskId, int fileIndex, long fileSize) {
                ShareTaskState task = TaskManager.getInstance().findTask(taskId);
                if (task == null) {
                    MiShareLogger.error("MelbeZo", "onFinish cannot find task " + taskId);
                    return;
                }
                TaskInfo status = task.getStatus();
                MiShareLogger.debug("MelbeZo", "onFinish(" + taskId + ", " + fileIndex + ", " + fileSize + ")");
                SpeedRecorder speedRecorder = (SpeedRecorder) speedRecorders.get(taskId);
                if (speedRecorder != null) {
                    // Speed keys have the form taskId_fileIndex, as in onStart and onProgress; for
                    // example, file 2 of task abc uses abc_2.
                    String key = String.format("%s_%s", taskId, fileIndex);
                    MiShareLogger.debug("MelbeZo-FileTransferCallback", String.format("%s-average-speed=%10s", status.send ? "send" : "receive", ByteUtils.formatSpeed(speedRecorder.getSpeedForKey(key))));
                }
            }

            @Override
            public void onFinish(String taskId, int fileIndex, long fileSize) {
                // Logs the file, counts it as finished, then posts an accumulating update so that
                // fileSize is added to the task's finished-bytes base.
                handleFinish(taskId, fileIndex, fileSize);
                increaseTransferCount(taskId);
                postToMain(() -> handleAccumulatedProgress(taskId, fileSize));
            }

            private void handleAccumulatedProgress(String taskId, long progress) {
                onTaskProgress(taskId, progress, true);
            }

            @Override
            public void onProgress(String taskId, int fileIndex, long progress, long totalProgress) {
                long currentTimeMillis = System.currentTimeMillis();
                String key = String.format("%s_%s", taskId, fileIndex);
                SpeedRecorder speedRecorder = (SpeedRecorder) speedRecorders.get(taskId);
                if (speedRecorder != null) {
                    MiShareLogger.debug("MelbeZo", "onProgress calculate start");
                    // Each sample pairs the file's byte progress with the current time, from which
                    // the recorder derives the per-file speeds.
                    speedRecorder.updateKey(key, new Pair(Long.valueOf(progress), Long.valueOf(currentTimeMillis)));
                    MiShareLogger.debug("MelbeZo-FileTransferCallback", String.format("instantaneous-speed=%10s average-speed=%10s", ByteUtils.formatSpeed(speedRecorder.getRecordedSpeed(key)), ByteUtils.formatSpeed(speedRecorder.getSpeedForKey(key))));
                }
                // Progress is posted at most once per 1000 ms per task. Example: with samples at
                // 0.4 s and 1.2 s after the last post, only the second one posts.
                if (currentTimeMillis - ((Long) startTimes.getOrDefault(taskId, 0L)).longValue() >= 1000) {
                    postToMain(() -> handleProgressOnly(taskId, progress));
                    startTimes.put(taskId, Long.valueOf(currentTimeMillis));
                }
            }

            private void handleProgressOnly(String taskId, long progress) {
                onTaskProgress(taskId, progress, false);
            }

            @Override
            public void onStart(String taskId, int fileIndex, long fileSize) {
                MiShareLogger.debug("MelbeZo", "onStart(" + taskId + ", " + fileIndex + ", " + fileSize + ")");
                String key = String.format("%s_%s", taskId, fileIndex);
                SpeedRecorder speedRecorder = (SpeedRecorder) speedRecorders.get(taskId);
                if (speedRecorder != null) {
                    // Records the file size under taskId_fileIndex so that later samples for the
                    // file can yield speeds.
                    speedRecorder.startKey(key, fileSize);
                }
            }

            private void handleStart(String taskId, long fileSize) {
                onTaskStart(taskId, fileSize);
            }
        };
        this.context = context;
        this.shareListener = shareListener;
        this.notifier = notifier;
        this.hasSettingsPermission = SettingsUtils.hasSettingsPermission(context);
        this.stateMachine = new ShareStateMachine();
        this.stateMachine.start();
    }

    /**
     * A state that returns false from processMessage hands the message to its parent, up to
     * DefaultState. Parents: DefaultState for Disabled, Enabling and Enabled; Enabled for Inactive
     * and Active; Active for Exporting and Disconnecting; Exporting for Connecting and Connected.
     */
    class ShareStateMachine extends StateMachineBase {

        private final DefaultState defaultState;

        private final DisabledState disabledState;

        private final EnablingState enablingState;

        private final EnabledState enabledState;

        private final InactiveState inactiveState;

        private final ActiveState activeState;

        private final ExportingState exportingState;

        private final ConnectingState connectingState;

        private final ConnectedState connectedState;

        private final DisconnectingState disconnectingState;

        /**
         * Parent of InactiveState and ActiveState. It handles what applies while bound, whichever
         * child is current: receive requests, incoming connections, received missions, transfer
         * results and screen changes.
         */
        class EnabledState extends State {

            private EnabledState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "EnabledState");
                // Reset on each entry into the enabled subtree; a stop runnable posted earlier is
                // not removed here.
                screenOffPending = false;
            }

            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                MiShareLogger.debug("MelbeZo", String.format("EnabledState processMessage(0x%X)", what));
                switch (what) {
                    case 1:
                        return true;
                    default:
                        switch (what) {
                            // Only ActiveState accepts a send, so a send reaching this level came
                            // from InactiveState; the task fails at once with code 3.
                            case 5:
                                MiShareLogger.debug("MelbeZo", "MSG_SEND in EnabledState");
                                ShareTaskState shareTaskState = (ShareTaskState) message.obj;
                                StatTracker.recordEvent("发送端发送前设备丢失1");
                                shareTaskState.onRemoteResult(false, false, 0, 3);
                                return true;
                            // A cancel has nothing to do outside ActiveState's queues, so it goes
                            // on to DefaultState, which logs it.
                            case 6:
                                return false;
                            case 7:
                                // A receive request runs only once: status 0 becomes 1 and
                                // receiving starts. A task already past 0 only makes the listener
                                // stop advertising.
                                ShareTaskState receiveTask = (ShareTaskState) message.obj;
                                TaskInfo status = receiveTask.getStatus();
                                StatTracker.recordRequest(receiveTask.getTaskId(), "", status.send, false);
                                if (status.status == 0) {
                                    status.status = 1;
                                    MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> startFileReceive(receiveTask, d));
                                } else {
                                    shareListener.stopAdvert();
                                }
                                return true;
                            case 8:
                                // Only a task in status 0 or 1 is cancelled on the device and
                                // failed, with code 8 if it was in status 1 and code 1 otherwise.
                                // Later statuses only stop advertising.
                                ShareTaskState cancelTask = (ShareTaskState) message.obj;
                                TaskInfo cancelTaskInfo = cancelTask.getStatus();
                                int taskStatus = cancelTaskInfo.status;
                                if (taskStatus == 0 || taskStatus == 1) {
                                    MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> cancelTransferOnDevice(cancelTask, d));
                                    cancelTask.markFailed(false, cancelTaskInfo.status == 1 ? 8 : 1);
                                    decrementSendCount(cancelTask);
                                } else shareListener.stopAdvert();
                                return true;
                            default:
                                switch (what) {
                                    case 9:
                                        // showAutoCloseToast shows something only while its static
                                        // flag is set.
                                        showAutoCloseToast();
                                        return true;
                                    case 10:
                                        // An advertising failure asks the service to restart
                                        // through a local broadcast; the state does not change.
                                        Intent intent = new Intent("com.miui.mishare.action.RESTART_MISHARE");
                                        intent.setClass(context, MiShareService.class);
                                        LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
                                        return true;
                                    case 11:
                                        return false;
                                    case 12:
                                        // While the listener is busy, the connecting device is
                                        // dropped. Otherwise the connection is accepted with the
                                        // config from onDeviceConnecting and advertising mode is
                                        // set.
                                        if (shareListener.isBusy()) {
                                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> rejectDevice(message, d));
                                        } else {
                                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> connectDevice(message, d));
                                            shareListener.setAdvertMode(true, true);
                                        }
                                        return true;
                                    case 13:
                                        ((DeviceConnection) message.obj).disconnect();
                                        return true;
                                    case 14:
                                        // Reports state 6 without a transition; ConnectedState
                                        // also sets 6 when the sending side connects.
                                        MelbeZoManager.this.setState(6);
                                        return true;
                                    case 15:
                                        ShareTaskState receivedTask = (ShareTaskState) message.obj;
                                        // Replaces the connection's device with the entry that
                                        // discovery stored under the same id.
                                        receivedTask.setDevice((RemoteDevice) discoveredDevices.get(receivedTask.getDevice().getDeviceId()));
                                        Mission mission = receivedTask.getMission();
                                        MiShareTask task = receivedTask.getTask();
                                        reportTask(task, mission);
                                        GlobalStatusManager.getInstance().setForeground(true);
                                        // The task and mission go to the notifier as parcelable
                                        // extras, together with the listener's binder.
                                        Intent receiveIntent = new Intent();
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("task", task);
                                        bundle.putParcelable("mission", mission);
                                        receiveIntent.putExtras(bundle);
                                        if (notifier != null) {
                                            notifier.onReceiveIntent(context, receiveIntent, shareListener.getBinder(), false);
                                        }
                                        return true;
                                    case 16:
                                        ShareTaskState cancelledTask = TaskManager.getInstance().findTask((String) message.obj);
                                        if (cancelledTask != null) {
                                            // arg1 is 1 when the message comes from
                                            // onFileCancelled, so the peer counts as notified;
                                            // arg2 is the reason.
                                            cancelledTask.markFailed(message.arg1 != 0, message.arg2);
                                            decrementSendCount(cancelledTask);
                                        } else {
                                            MiShareLogger.error("MelbeZo", "MSG_CANCEL_TASK cannot find task");
                                        }
                                        return true;
                                    default:
                                        switch (what) {
                                            case 20:
                                                // Results handled at this level use error code 0;
                                                // ConnectedState handles the results of its own
                                                // in-flight tasks first.
                                                handleTransferFinish((TransferResult) message.obj, 0);
                                                return true;
                                            case 21:
                                                // A connection failure or drop outside exporting
                                                // turns advertising mode off and returns to
                                                // InactiveState.
                                                shareListener.setAdvertMode(true, false);
                                                transitionTo(inactiveState);
                                                return true;
                                            case 22:
                                                // startThumbnail takes the callback stored by
                                                // requestThumbnail.
                                                MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> startThumbnail(message, d));
                                                return true;
                                            default:
                                                switch (what) {
                                                    case 26:
                                                        // Screen on cancels a pending advertising stop and
                                                        // restarts advertising, but only when advertising
                                                        // for another account was requested.
                                                        if (screenOffPending) {
                                                            screenOffPending = false;
                                                            mainHandler.removeCallbacks(stopAdvertisingRunnable);
                                                            AdvertisingConfig advertisingConfig = new AdvertisingConfig.AdvertisingConfigBuilder().setType(1).setAutoStart(true).build();
                                                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> restartAdvertising(advertisingConfig, d));
                                                        }
                                                        return true;
                                                    case 27:
                                                        if (!screenOffPending) {
                                                            screenOffPending = true;
                                                            // Screen off schedules the advertising stop 10000 ms
                                                            // later, only once; a second 27 before screen-on
                                                            // posts nothing.
                                                            mainHandler.postDelayed(stopAdvertisingRunnable, 10000);
                                                        }
                                                        return true;
                                                    // Breaks out of the nested switches and falls into
                                                    // the case 2 block below, so advertising off is
                                                    // handled exactly like a disable.
                                                    case 28:
                                                        break;
                                                    default:
                                                        return false;
                                                }
                                            case 2:
                                                break;
                                        }
                                }
                        }
                    case 2:
                        // Stops advertising, cleans up and unbinds before dropping the reference.
                        // DisabledState then calls stopAll, since this is not its first entry.
                        MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> stopAdvertising(d));
                        connectionManager = null;
                        transitionTo(disabledState);
                        return true;
                }
            }

            /**
             * True from a screen-off until the next screen-on, while the stop runnable is posted;
             * ActiveState also reads and clears it.
             */
            private boolean screenOffPending;

            private void startFileReceive(ShareTaskState shareTaskState, Connectivity connectivity) {
                // Received files report through the shared fileTransferCallback, the same as sent
                // ones.
                connectivity.receiveFile(shareTaskState.getDevice(), shareTaskState.getTaskId(), 0, fileTransferCallback);
            }

            private static void cancelTransferOnDevice(ShareTaskState shareTaskState, Connectivity connectivity) {
                connectivity.cancel(shareTaskState.getDevice(), shareTaskState.getTaskId());
            }

            private void connectDevice(Message message, Connectivity connectivity) {
                // config is the ConnectionConfig that onDeviceConnecting put in the message's data
                // bundle.
                connectivity.acceptConnection((RemoteDevice) message.obj, (ConnectionConfig) message.getData().getParcelable("config"), transferCallback);
            }

            private static void rejectDevice(Message message, Connectivity connectivity) {
                connectivity.disconnect((RemoteDevice) message.obj);
            }

            private void startThumbnail(Message message, Connectivity connectivity) {
                ShareTaskState wrappedTaskState = (ShareTaskState) message.obj;
                // remove hands the callback over once. When none was stored, the adapter still
                // wraps null and drops the thumbnail.
                IThumbnailCallback thumbnailCallback = (IThumbnailCallback) thumbnailCallbacks.remove(wrappedTaskState.getTaskId());
                connectivity.getThumbnail(wrappedTaskState.getDevice(), wrappedTaskState.getTaskId(), new ThumbnailCallbackAdapter(this, thumbnailCallback));
            }

            private void restartAdvertising(AdvertisingConfig advertisingConfig, Connectivity connectivity) {
                // Starts advertising only while startDifferentAccountAdvertising is in effect.
                if (advertisingForOtherAccount) {
                    connectivity.startAdvertising(advertisingConfig, advertiseCallback);
                }
            }

            private void stopAdvertising(Connectivity connectivity) {
                // Stops advertising and cleans up while still bound, and only then unbinds.
                connectivity.stopAdvertising(advertiseCallback);
                connectivity.cleanUp();
                connectivity.unbind();
            }

            @Override
            public void exit() {
                // Leaving the enabled subtree turns advertising mode off on the listener.
                shareListener.setAdvertMode(true, false);
            }
        }

        /**
         * Bound but not discovering; it waits for a discovery request.
         */
        private class InactiveState extends State {

            private InactiveState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "InactiveState");
                // With wifi on, it reports state 3 and, if the screen is off, sends 27 so that
                // EnabledState schedules the advertising stop. With wifi off it sends 28, which
                // EnabledState handles like a disable.
                if (((WifiManager) context.getSystemService("wifi")).isWifiEnabled()) {
                    setState(3);
                    if (!((PowerManager) context.getSystemService("power")).isInteractive()) {
                        MiShareLogger.debug("MelbeZo", "screen is off");
                        sendMessage(27);
                        return;
                    }
                    return;
                }
                sendMessage(28);
            }

            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                MiShareLogger.debug("MelbeZo", String.format("InactiveState processMessage(0x%X)", what));
                if (what == 3) {
                    // On API 29 to 32, discovery needs location. If location cannot be enabled,
                    // the request is dropped and the machine stays inactive.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        boolean enableLocation = MiShareUtils.enableLocation(context);
                        MiShareLogger.debug("MelbeZo", "enable location:" + enableLocation);
                        if (!enableLocation) {
                            return true;
                        }
                    }
                    // Deferring replays the request in ActiveState after the transition, where
                    // message 3 starts discovery.
                    deferMessage(message);
                    transitionTo(activeState);
                    return true;
                } else if (what == 4) {
                    // Stopping discovery does nothing while inactive.
                    return true;
                } else {
                    if (what != 21) {
                        return false;
                    }
                    // Already inactive, so a disconnect only turns advertising mode off.
                    shareListener.setAdvertMode(true, false);
                    return true;
                }
            }
        }

        /**
         * Root state. It returns true for every message, so nothing goes past the hierarchy: 8
         * dismisses all notifications, 26 and 27 are absorbed quietly, and any other message is
         * logged as unhandled.
         */
        class DefaultState extends State {

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("MelbeZo", String.format("DefaultState processMessage(0x%X)", message.what));
                switch (message.what) {
                    case 8:
                        MiShareLogger.warn("MelbeZo", "DefaultState handle refuse and cancel all notification");
                        notifier.dismissAll();
                        return true;
                    case 26:
                    case 27:
                        break;
                    default:
                        IState current = getCurrentState();
                        MiShareLogger.error("MelbeZo", "unhandled msg what=" + message.what + ",current=" + (current == null ? "null" : current.getName()));
                        break;
                }
                return true;
            }
        }

        /**
         * Initial, unbound state. Enable (1) or 23 moves on to EnablingState when the settings
         * permission is present.
         */
        private class DisabledState extends State {

            /**
             * True only until the first entry, which happens when the machine starts and must not
             * call stopAll.
             */
            private boolean firstEnter;

            private DisabledState() {
                this.firstEnter = true;
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "DisabledState");
                MelbeZoManager.this.setState(1);
                // A discovery request queued or deferred before the disable must not replay, so
                // both copies are dropped.
                removeMessages(3);
                removeDeferredMessages(3);
                if (this.firstEnter) {
                    MiShareLogger.debug("MelbeZo", "DisabledState firstEnter");
                    this.firstEnter = false;
                    return;
                }
                MiShareLogger.debug("MelbeZo", "DisabledState not state protected, stop self");
                // Every entry after the first comes from a disable and stops the listener's work.
                shareListener.stopAll();
            }

            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                MiShareLogger.debug("MelbeZo", String.format("DisabledState processMessage(0x%X)", what));
                switch (message.what) {
                    case 1:
                    case 23:
                        break;
                    case 2:
                        return true;
                    case 3:
                        // Discovery while disabled enables first: the request is deferred and 1 is
                        // sent, so message 3 replays in EnablingState after the move.
                        deferMessage(message);
                        sendMessage(1);
                        return true;
                    case 4:
                    case 11:
                        return true;
                    case 20:
                        // A transfer finishing after a disable is passed code 8, which a completed
                        // task with an error reports in place of its own error.
                        handleTransferFinish((TransferResult) message.obj, 8);
                        return true;
                    case 28:
                        return true;
                    case 29:
                        UserIdUtils.getCurrentUserId();
                        UserIdUtils.getUserId();
                        return true;
                    default:
                        return false;
                }
                // Without the settings permission, enable requests are dropped.
                if (hasSettingsPermission) {
                    transitionTo(enablingState);
                    return true;
                }
                MiShareLogger.debug("MelbeZo", "have no settings permission");
                return true;
            }
        }

        /**
         * Binds Connectivity, makes sure wifi is on and, when requested, starts advertising.
         * Success (9) leads to InactiveState; failures, lost binding and the wifi timeout lead to
         * DisabledState.
         */
        private class EnablingState extends State {
            /**
             * Set once wifi has been asked to turn on or was found on. Message 29 starts
             * advertising only while it is true, and exit clears it.
             */
            private boolean wifiEnablePending;

            private EnablingState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "EnablingState");
                setState(2);
                // Binding happens in message 23, after entry has finished.
                sendMessage(23);
            }

            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                MiShareLogger.debug("MelbeZo", String.format("EnablingState processMessage(0x%X)", what));
                switch (what) {
                    case 1:
                        // A repeated enable while wifi is pending retries enableWifi and drops any
                        // deferred disable. Before that point, it defers itself and disables, so
                        // the machine passes through DisabledState and enables again.
                        if (this.wifiEnablePending) {
                            removeDeferredMessages(2);
                            enableWifi();
                        } else {
                            deferMessage(message);
                            sendMessage(2);
                        }
                        return true;
                    case 2:
                    case 28:
                        // Stops advertising and unbinds, then drops the manager before going to
                        // DisabledState.
                        MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> resetAdvertising(d));
                        connectionManager = null;
                        transitionTo(disabledState);
                        return true;
                    case 3:
                        // At most one discovery request stays deferred; it replays after the next
                        // transition.
                        if (!hasDeferredMessages(3)) {
                            deferMessage(message);
                        }
                        // Reports state 1 with alwaysNotify, so the listener hears it even if the
                        // state number already equals 1.
                        updateState(1, true);
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                            this.wifiEnablePending = true;
                        }
                        return true;
                    case 4:
                        // Stopping discovery while enabling drops queued discovery requests and
                        // disables.
                        removeMessages(3);
                        sendMessage(2);
                        return true;
                    case 9:
                        showAutoCloseToast();
                        // Advertising success finishes enabling; a deferred discovery request then
                        // replays in InactiveState.
                        transitionTo(inactiveState);
                        return true;
                    case 10:
                        sendMessage(2);
                        return true;
                    case 23:
                        // A lost binding sends 2 and disables.
                        connectionManager = Connectivity.getInstance(context);
                        connectionManager.bind(new Connectivity.ConnectionStateListener() {
                            @Override
                            public void onConnected() {
                            }

                            @Override
                            public void onDisconnected() {
                                sendMessage(2);
                            }
                        });
                        // With no discovery request deferred, enableWifi turns wifi on when
                        // needed. With one deferred, message 3 turns wifi on itself, so here only
                        // wifi that is already on leads to 29.
                        if (!hasDeferredMessages(3)) {
                            enableWifi();
                        } else if (((WifiManager) context.getApplicationContext().getSystemService("wifi")).isWifiEnabled()) {
                            sendMessage(29);
                            this.wifiEnablePending = true;
                        }
                        return true;
                    case 29:
                        // Without a pending other-account advertising request, advertising is
                        // skipped and 9 is sent as if it had succeeded.
                        if (!advertisingForOtherAccount) {
                            MiShareLogger.debug("MelbeZo", "skip advert for not requested");
                            sendMessage(9);
                            return true;
                        }
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            MiShareLogger.debug("MelbeZo", "enable location:" + MiShareUtils.enableLocation(context));
                        }
                        // Advertising starts once per wifi request and only for the current user.
                        // Removing message 2 also cancels the 10000 ms timeout posted by
                        // enableWifi.
                        if (this.wifiEnablePending && UserIdUtils.getCurrentUserId() == UserIdUtils.getUserId()) {
                            this.wifiEnablePending = false;
                            removeDeferredMessages(2);
                            removeMessages(2);
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> startAdvertisingAfterWifi(d));
                        }
                        return true;
                    default:
                        return false;
                }
            }

            private void startAdvertisingAfterWifi(Connectivity connectivity) {
                // The success callback sends 9, which completes enabling.
                connectivity.startAdvertising(new AdvertisingConfig.AdvertisingConfigBuilder().setType(1).build(), advertiseCallback);
            }

            private void resetAdvertising(Connectivity connectivity) {
                connectivity.stopAdvertising(advertiseCallback);
                connectivity.unbind();
            }

            private void enableWifi() {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
                // If wifi is off and setWifiEnabled is refused below API 29, enabling stops at
                // once with a toast; from API 29 the wifi settings open instead. In every case
                // that reaches the pending flag, a disable is posted 10000 ms later as a timeout,
                // which message 29 removes.
                if (!wifiManager.isWifiEnabled()) {
                    if (!wifiManager.setWifiEnabled(true)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            sendMessage(2);
                            showWifiNotEnabledToast();
                            return;
                        }
                        NetworkUtils.openWifiSettings(context);
                        MiShareUtils.collapseStatusBar(context);
                        showWifiNotEnabledToast();
                    }
                    this.wifiEnablePending = true;
                    sendMessageDelayed(2, 10000);
                    return;
                }
                // Wifi is already on, so advertising can start right away through 29.
                sendMessage(29);
                this.wifiEnablePending = true;
            }

            private void showWifiNotEnabledToast() {
                int textResId;
                // The text depends only on the region flag.
                if (RegionFlags.isGlobal) {
                    textResId = R.string.wifi_is_not_enabled;
                } else {
                    textResId = R.string.wifi_is_not_enabled_china;
                }
                ToastUtil.showToastById(context, textResId, 0);
            }

            @Override
            public void exit() {
                // Clears the pending flag and any deferred disable so that neither carries into
                // the next state.
                this.wifiEnablePending = false;
                removeDeferredMessages(2);
            }
        }

        /**
         * Waits for the link to close: every message except 21 is deferred. 21 goes to
         * ActiveState, which leaves this state, and the deferred messages then replay.
         */
        private class DisconnectingState extends State {
            private DisconnectingState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "DisconnectingState");
            }

            @Override
            public boolean processMessage(Message message) {
                if (message.what != 21) {
                    deferMessage(message);
                    return true;
                }
                return false;
            }
        }

        private class ConnectedState extends State {
            /**
             * Maps a task id to the config of a task handed to sendFile and not yet finished. A
             * device for which isPcManagerDevice is true gets a new task only while this map is
             * empty.
             */
            private final LinkedHashMap pendingTasks;

            private ConnectedState() {
                this.pendingTasks = new LinkedHashMap();
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "ConnectedState");
                setState(6);
                shareListener.setAdvertMode(true, true);
            }

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("MelbeZo", String.format("ConnectedState processMessage(0x%06X)", message.what));
                switch (message.what) {
                    case 2:
                        // A disable marks every in-flight task with status code 8 and passes 2 up
                        // to ActiveState, which defers it and stops discovery.
                        for (TransferConfigEntryHolder entry : (Collection<TransferConfigEntryHolder>) pendingTasks.values()) {
                            entry.task.setStatusCode(8);
                        }
                        return false;
                    case 18:
                        processPendingTasks();
                        return true;
                    case 19:
                        // Disconnects only when nothing is in flight and a device is set;
                        // DisconnectingState then holds other messages until 21.
                        if (pendingTasks.isEmpty() && activeState.currentDevice != null) {
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> disconnectDevice(d));
                            transitionTo(disconnectingState);
                        }
                        return true;
                    case 20:
                        TransferResult result = (TransferResult) message.obj;
                        // The finished task is removed first so that the empty check below sees
                        // only the remaining work.
                        pendingTasks.remove(result.taskId);
                        handleTransferFinish(result, 0);
                        if (pendingTasks.isEmpty() && !hasMessages(17)) {
                            // When the last in-flight task ends, an isPcManagerDevice device is
                            // disconnected (19). Any other device gets 17 to prepare the next
                            // queued task, and prepareNext sends 19 itself when the queue is
                            // empty.
                            sendMessage(DeviceUtil.isPcManagerDevice(activeState.currentDevice) ? 19 : 17);
                        }
                        return true;
                    default:
                        return false;
                }
            }

            private void disconnectDevice(Connectivity connectivity) {
                connectivity.disconnect(activeState.currentDevice);
            }

            @Override
            public void exit() {
                shareListener.setAdvertMode(true, false);
            }

            private void processPendingTasks() {
                // Without a current device, the prepared configs stay in ExportingState.
                if (activeState.currentDevice == null) {
                    return;
                }
                // Moves each prepared config to in-flight and starts sending it, then clears the
                // prepared map and queues 17 once to prepare the next task.
                for (Map.Entry entry : (Set<Map.Entry>) exportingState.taskConfigs.entrySet()) {
                    MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> startTaskOnDevice(entry, d));
                    pendingTasks.put((String) entry.getKey(), (TransferConfigEntryHolder) entry.getValue());
                }
                exportingState.taskConfigs.clear();
                if (!hasMessages(17)) {
                    sendMessage(17);
                }
            }

            private void startTaskOnDevice(Map.Entry entry, Connectivity connectivity) {
                // The config built in prepareNext goes to the current device under the task id
                // key.
                connectivity.sendFile(activeState.currentDevice, (String) entry.getKey(), fileTransferCallback, ((TransferConfigEntryHolder) entry.getValue()).config);
            }
        }

        /**
         * Entered after ActiveState requests a connect. On entry, 17 prepares the first task; the
         * resulting 18 is deferred until 14 reports the connection, so sending starts only in
         * ConnectedState.
         */
        private class ConnectingState extends State {
            private ConnectingState() {
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "ConnectingState");
                if (!hasMessages(17)) {
                    sendMessage(17);
                }
            }

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("MelbeZo", String.format("ConnectingState processMessage(0x%06X)", message.what));
                int what = message.what;
                switch (what) {
                    case 13:
                        ((DeviceConnection) message.obj).disconnect();
                        return true;
                    case 14:
                        transitionTo(connectedState);
                        return true;
                    default:
                        if (what != 18) {
                            return false;
                        }
                        deferMessage(message);
                        return true;
                }
            }
        }

        /**
         * Discovers devices and holds the send queues; picks the next device with queued tasks and
         * connects to it.
         */
        private class ActiveState extends State {

            /**
             * Device being connected to or sent to; null between links.
             */
            private RemoteDevice currentDevice;

            private boolean discovering;

            /**
             * Counts send tasks accepted and not yet finished. Message 5 raises it and
             * decrementSendCount lowers it; a new send is accepted only while it is 0.
             */
            private int taskCount;

            /**
             * Maps a device to a FIFO queue of send tasks. Insertion order decides which device is
             * served first.
             */
            private final LinkedHashMap deviceQueues;

            private ActiveState() {
                this.deviceQueues = new LinkedHashMap();
                this.taskCount = 0;
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "ActiveState");
                setState(4);
                // Message 11 picks the next queued task, or pauses discovery when idle with the
                // screen off.
                sendMessage(11);
            }

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("MelbeZo", String.format("ActiveState processMessage(0x%X)", message.what));
                switch (message.what) {
                    case 2:
                    case 28:
                        break;
                    case 3:
                        // Only one discovery runs at a time.
                        if (!discovering) {
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> startDiscovery(d));
                        }
                        return true;
                    case 4:
                        // Discovery stops and the machine goes inactive only when a disable is
                        // deferred or no queue remains; otherwise the stop request is ignored.
                        if (hasDeferredMessages(2) || hasDeferredMessages(28) || deviceQueues.isEmpty()) {
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> stopDiscovery(d));
                            discoveredDevices.clear();
                            discovering = false;
                            transitionTo(inactiveState);
                        }
                        return true;
                    case 5:
                        ShareTaskState shareTaskState = (ShareTaskState) message.obj;
                        shareTaskState.getStatus();
                        MiShareLogger.debug("MelbeZo", "MSG_SEND in ActiveState taskCount:" + taskCount);
                        // Only one send is accepted at a time, and none while globally connected;
                        // a rejected task fails with code 6 and a toast.
                        if (taskCount < 1 && !GlobalStatusManager.getInstance().isConnected()) {
                            // createQueue ignores the device and returns an empty LinkedList.
                            deviceQueues.computeIfAbsent(shareTaskState.getDevice(), (Function<RemoteDevice, Queue>) d -> createQueue(d));
                            Queue linkedList = (Queue) deviceQueues.get(shareTaskState.getDevice());
                            if (linkedList != null) {
                                linkedList.add(shareTaskState);
                            }
                            taskCount++;
                            GlobalStatusManager.getInstance().setForeground(true);
                            // Message 11 starts the connection for the first queued task.
                            sendMessage(11);
                        } else {
                            StatTracker.recordEvent("任务超过最大限制1");
                            shareTaskState.onRemoteResult(false, false, 0, 6);
                            ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.file_transferring, 0);
                        }
                        return true;
                    case 6:
                        ShareTaskState cancelTask = (ShareTaskState) message.obj;
                        Queue queue = (Queue) deviceQueues.get(cancelTask.getDevice());
                        // Only a task still waiting in its queue is failed here, with code 2.
                        // ExportingState passes a cancel up only after it has cancelled the task
                        // on the device.
                        if (queue != null && queue.remove(cancelTask)) {
                            cancelTask.markFailed(false, 2);
                            decrementSendCount(cancelTask);
                        }
                        return true;
                    case 11:
                        ShareTaskState nextTask = null;
                        Iterator it = deviceQueues.values().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Queue deviceQueue = (Queue) it.next();
                            if (deviceQueue != null && !deviceQueue.isEmpty()) {
                                // peek leaves the task queued; prepareNext polls it during
                                // preparation.
                                nextTask = (ShareTaskState) deviceQueue.peek();
                                break;
                            }
                        }
                        if (nextTask != null) {
                            RemoteDevice device = nextTask.getDevice();
                            if (device != null) {
                                currentDevice = device;
                                // The sgnt extra picks the connection: 1 connects with 1, 1, 2,
                                // and 2 connects with 2, 2, 3 plus file-count and task-id extras.
                                // Any other value sets currentDevice and stays here without
                                // connecting.
                                int guidingNetworkType = device.getExtras().getInt("sgnt");
                                Bundle bundle = new Bundle();
                                switch (guidingNetworkType) {
                                    case 1:
                                        MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> connectWithConfig(1, 1, 2, bundle, device, d));
                                        transitionTo(connectingState);
                                        return true;
                                    case 2:
                                        bundle.putInt("pc_file_count", nextTask.getItemCount());
                                        bundle.putString("pc_t_id", nextTask.getTaskId());
                                        MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> connectWithConfig(2, 2, 3, bundle, device, d));
                                        transitionTo(connectingState);
                                        return true;
                                    default:
                                        return true;
                                }
                            }
                        }
                        // With no task waiting, the screen off and mirroring not working,
                        // discovery pauses, every known device is reported lost and the device map
                        // is cleared.
                        if (!((PowerManager) context.getSystemService("power")).isInteractive() && !MirrorManagerHelper.isMirrorWorking(context.getApplicationContext()) && discovering) {
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> stopDiscoveryQuietly(d));
                            for (RemoteDevice remoteDevice : (Collection<RemoteDevice>) discoveredDevices.values()) {
                                notifyDeviceLost(remoteDevice);
                            }
                            discoveredDevices.clear();
                            discovering = false;
                        }
                        return true;
                    case 20:
                        return false;
                    case 21:
                        // Drops the device's queue if it has emptied, clears the device and
                        // returns to ActiveState itself, leaving any child state.
                        Queue currentQueue = (Queue) deviceQueues.get(currentDevice);
                        if (currentQueue != null && currentQueue.isEmpty()) {
                            deviceQueues.remove(currentDevice);
                        }
                        currentDevice = null;
                        shareListener.setAdvertMode(true, false);
                        transitionTo(activeState);
                        return true;
                    case 26:
                        // If 11 is still queued, 26 is sent again so that it is handled after 11.
                        if (hasMessages(11)) {
                            sendMessage(26);
                        } else {
                            // Cancels the delayed advertising stop, restarts advertising for the
                            // other-account mode, then resumes discovery if it was paused.
                            if (enabledState.screenOffPending) {
                                enabledState.screenOffPending = false;
                                mainHandler.removeCallbacks(stopAdvertisingRunnable);
                                if (advertisingForOtherAccount) {
                                    MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> startSharingAdvertising(d));
                                }
                            }
                            if (!discovering) {
                                MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> resumeDiscovery(d));
                            }
                        }
                        return true;
                    case 27:
                        // Message 11 may pause discovery, and returning false lets EnabledState
                        // schedule the advertising stop.
                        sendMessage(11);
                        return false;
                    default:
                        return false;
                }
                // A disable or advertising off waits here: it is deferred and 4 is sent, so
                // discovery stops first and the message replays after the state change.
                deferMessage(message);
                sendMessage(4);
                return true;
            }

            /**
             * One queue per device, created on that device's first send.
             */
            private Queue createQueue(RemoteDevice remoteDevice) {
                return new LinkedList();
            }

            private void connectWithConfig(int guidingNetworkType, int mainNetworkType, int protocolType, Bundle bundle, RemoteDevice remoteDevice, Connectivity connectivity) {
                // Connection events for this link come back through transferCallback as messages
                // 13, 14 and 21.
                connectivity.connect(remoteDevice, new ConnectionConfig.Builder().setGuidingNetworkType(guidingNetworkType).setMainNetworkType(mainNetworkType).setProtocolType(protocolType).setExtras(bundle).build(), transferCallback);
            }

            private void startDiscovery(Connectivity connectivity) {
                // Type 1 discovery; the flag is set right after the call, without waiting for a
                // result.
                connectivity.startDiscovery(new DiscoveryConfig.DiscoveryConfigBuilder().setType((byte) 1).build(), discoveryCallback);
                discovering = true;
            }

            private void stopDiscovery(Connectivity connectivity) {
                connectivity.stopDiscovery(discoveryCallback);
            }

            private void stopDiscoveryQuietly(Connectivity connectivity) {
                connectivity.stopDiscovery(discoveryCallback);
            }

            private void startSharingAdvertising(Connectivity connectivity) {
                connectivity.startAdvertising(new AdvertisingConfig.AdvertisingConfigBuilder().setType(1).setAutoStart(true).build(), advertiseCallback);
            }

            private void resumeDiscovery(Connectivity connectivity) {
                connectivity.startDiscovery(new DiscoveryConfig.DiscoveryConfigBuilder().setType((byte) 1).build(), discoveryCallback);
                discovering = true;
            }
        }

        /**
         * Parent of ConnectingState and ConnectedState, entered when ActiveState connects. Message
         * 17 prepares one queued task at a time into taskConfigs, and 21 fails all work for the
         * device.
         */
        private class ExportingState extends State {
            /**
             * Maps a task id to a prepared config not yet handed to sendFile. It is cleared on
             * entry and kept through the move from Connecting to Connected, since both are
             * children.
             */
            private final LinkedHashMap taskConfigs;

            private ExportingState() {
                this.taskConfigs = new LinkedHashMap();
            }

            @Override
            public void enter() {
                MiShareLogger.debug("MelbeZo", "ExportingState");
                this.taskConfigs.clear();
            }

            @Override
            public boolean processMessage(Message message) {
                int what = message.what;
                MiShareLogger.debug("MelbeZo", String.format("ExportingState processMessage(0x%X)", what));
                switch (what) {
                    case 4:
                        // A deferred disable makes this disconnect the current device; the stop
                        // request itself waits until the state changes.
                        if (hasDeferredMessages(2) || hasDeferredMessages(28)) {
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> disconnectCurrent(d));
                            shareListener.setAdvertMode(true, false);
                        }
                        deferMessage(message);
                        return true;
                    case 6:
                        ShareTaskState shareTaskState = (ShareTaskState) message.obj;
                        // A task that is prepared but not yet sent fails here with code 2, and an
                        // isPcManagerDevice device is also told to cancel. Any other task is
                        // cancelled on the device, and 6 goes up to ActiveState to take it out of
                        // its queue.
                        if (this.taskConfigs.remove(shareTaskState.getTaskId()) != null) {
                            shareTaskState.markFailed(false, 2);
                            decrementSendCount(shareTaskState);
                            if (DeviceUtil.isPcManagerDevice(shareTaskState.getDevice())) {
                                MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> cancelTransfer(shareTaskState, d));
                            }
                        } else {
                            MiShareUtils.acceptIfNotNull(connectionManager, (Consumer<Connectivity>) d -> abortTransfer(shareTaskState, d));
                            return false;
                        }
                        return true;
                    case 11:
                        if (!hasMessages(17)) {
                            sendMessage(17);
                        }
                        return true;
                    case 12:
                    // Incoming connections (12) and 19 are ignored while exporting.
                    case 19:
                        return true;
                    case 17:
                        prepareNext();
                        return true;
                    case 21:
                        MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED mCurrentDevice=%s", activeState.currentDevice));
                        Queue queue = (Queue) activeState.deviceQueues.get(activeState.currentDevice);
                        int errorCode = message.arg1;
                        int errorType;
                        // arg1 0 comes from a plain disconnect and is reported as error code 5
                        // with error type 1 (transfer). A nonzero arg1 is the connect failure code
                        // itself, reported with error type 0 (connect).
                        if (errorCode == 0) {
                            MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED ERROR_TYPE_TRANSFER", new Object[0]));
                            errorCode = 5;
                            errorType = 1;
                        } else {
                            MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED ERROR_TYPE_CONNECT", new Object[0]));
                            errorType = 0;
                        }
                        MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED mExportingState.mTaskIdConfigMap=%s", this.taskConfigs));
                        // Every task tied to the device fails with the same type and code, each
                        // lowering the send count: prepared configs first, then tasks still
                        // queued, then in-flight ones.
                        for (TransferConfigEntryHolder entry : (Collection<TransferConfigEntryHolder>) this.taskConfigs.values()) {
                            entry.task.onRemoteResult(false, true, errorType, errorCode);
                            decrementSendCount(entry.task);
                            MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED taskId=%s taskStatus.error=%s", entry.task.getTaskId(), errorCode));
                        }
                        this.taskConfigs.clear();
                        // Queued or deferred 18 messages for the configs just cleared are dropped.
                        removeDeferredMessages(18);
                        removeMessages(18);
                        MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED queue=%s", queue));
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                ShareTaskState queuedTask = (ShareTaskState) queue.poll();
                                if (queuedTask != null) {
                                    queuedTask.onRemoteResult(false, true, errorType, errorCode);
                                    decrementSendCount(queuedTask);
                                }
                            }
                        }
                        MiShareLogger.debug("MelbeZo", String.format("ExportingState MSG_DISCONNECTED mConnectedState.mWorkingMap=%s", connectedState.pendingTasks));
                        for (TransferConfigEntryHolder pendingEntry : (Collection<TransferConfigEntryHolder>) connectedState.pendingTasks.values()) {
                            pendingEntry.task.onRemoteResult(false, true, errorType, errorCode);
                            decrementSendCount(pendingEntry.task);
                        }
                        connectedState.pendingTasks.clear();
                        // Passing 21 on lets ActiveState clear currentDevice and remove the
                        // emptied queue.
                        return false;
                    case 28:
                        return true;
                    default:
                        return false;
                }
            }

            private void cancelTransfer(ShareTaskState shareTaskState, Connectivity connectivity) {
                connectivity.cancel(shareTaskState.getDevice(), shareTaskState.getTaskId());
            }

            private static void abortTransfer(ShareTaskState shareTaskState, Connectivity connectivity) {
                connectivity.cancel(shareTaskState.getDevice(), shareTaskState.getTaskId());
            }

            private void disconnectCurrent(Connectivity connectivity) {
                connectivity.disconnect(activeState.currentDevice);
            }

            /**
             * Runs when building a config throws SecurityException. It records failure code 1 and
             * reports error type 1 with code 1.
             */
            private void failTask(ShareTaskState shareTaskState) {
                TaskInfo status = shareTaskState.getStatus();
                StatTracker.recordFailure(status.isSupportedDevice, 1, status.modelName, status.send);
                shareTaskState.onRemoteResult(false, true, 1, 1);
                decrementSendCount(shareTaskState);
            }

            private void prepareNext() {
                MiShareLogger.debug("MelbeZo", String.format("prepareNext() mActiveState.mCurrentDevice=%s", activeState.currentDevice));
                if (activeState.currentDevice == null) {
                    return;
                }
                // The same sgnt extra that chose the connection decides below how files are
                // packed.
                int guidingNetworkType = activeState.currentDevice.getExtras().getInt("sgnt");
                Queue queue = (Queue) activeState.deviceQueues.get(activeState.currentDevice);
                if (queue != null && !queue.isEmpty()) {
                    // An isPcManagerDevice device gets a new task only while nothing is in flight.
                    if (DeviceUtil.isPcManagerDevice(activeState.currentDevice) && !connectedState.pendingTasks.isEmpty()) {
                        MiShareLogger.debug("MelbeZo", String.format("prepareNext() pc not support skip parallel send, skip!"));
                        return;
                    }
                    // poll removes the task from its queue; from here it lives in taskConfigs or
                    // fails through failTask.
                    ShareTaskState shareTaskState = (ShareTaskState) queue.poll();
                    try {
                        FileTransferConfig.FileTransferConfigBuilder builder;
                        // With sgnt 1, the whole ClipData is sent as delayed clip data; with other
                        // values, a list of URIs is sent.
                        if (guidingNetworkType == 1) {
                            builder = new FileTransferConfig.FileTransferConfigBuilder().setDelayClipData(true, shareTaskState.getClipData());
                        } else {
                            // Only items that carry a URI are sent
                            ArrayList uris = new ArrayList();
                            // Example: a clip of three items where one has no URI gives count 2
                            // and two URIs.
                            int count = 0;
                            for (int index = 0; index < shareTaskState.getClipData().getItemCount(); index++) {
                                Uri uri = shareTaskState.getClipData().getItemAt(index).getUri();
                                if (uri != null) {
                                    count++;
                                    uris.add(uri);
                                }
                            }
                            builder = new FileTransferConfig.FileTransferConfigBuilder().setCount(count).setUris(uris);
                        }
                        FileTransferConfig build = builder.build();
                        MiShareLogger.debug("MelbeZo", String.format("prepareNext() taskId=%s config=%s", shareTaskState.getTaskId(), build));
                        this.taskConfigs.put(shareTaskState.getTaskId(), new TransferConfigEntryHolder(shareTaskState, build));
                    } catch (SecurityException unused) {
                        // Fails the task later on the main handler; 18 is still sent below.
                        mainHandler.post(() -> failTask(shareTaskState));
                    }
                    // ConnectingState defers 18; ConnectedState hands the config to sendFile.
                    sendMessage(18);
                    return;
                }
                MiShareLogger.debug("MelbeZo", String.format("prepareNext() queue is empty!", new Object[0]));
                // Nothing is left for this device, so its queue is dropped and 19 asks
                // ConnectedState to disconnect.
                activeState.deviceQueues.remove(activeState.currentDevice);
                sendMessage(19);
            }
        }

        ShareStateMachine() {
            // The machine runs on the main looper, so the states and the runnables posted to
            // mainHandler run one at a time on that thread.
            super("MiShareStateMachine", Looper.getMainLooper());
            this.defaultState = new DefaultState();
            this.disabledState = new DisabledState();
            this.enablingState = new EnablingState();
            this.enabledState = new EnabledState();
            this.inactiveState = new InactiveState();
            this.activeState = new ActiveState();
            this.exportingState = new ExportingState();
            this.connectingState = new ConnectingState();
            this.connectedState = new ConnectedState();
            this.disconnectingState = new DisconnectingState();
            addState(this.defaultState);
            addState(this.disabledState, this.defaultState);
            addState(this.enablingState, this.defaultState);
            addState(this.enabledState, this.defaultState);
            addState(this.inactiveState, this.enabledState);
            addState(this.activeState, this.enabledState);
            addState(this.exportingState, this.activeState);
            addState(this.connectingState, this.exportingState);
            addState(this.connectedState, this.exportingState);
            addState(this.disconnectingState, this.activeState);
            // Starts in DisabledState, whose first entry skips stopAll.
            setInitialState(this.disabledState);
        }

        /**
         * Shows at most once each time the static advertAllActive flag is set, and clears the
         * flag; the text is one of two strings chosen by a LyraManager check, both formatted with
         * 10.
         */
        private void showAutoCloseToast() {
            String format;
            if (MiShareService.advertAllActive) {
                MiShareService.advertAllActive = false;
                Context applicationContext = context.getApplicationContext();
                if (!LyraManager.isSupportMiShare()) {
                    format = String.format(applicationContext.getString(R.string.toast_auto_close_in_minutes), Integer.valueOf(10));
                } else {
                    format = String.format(applicationContext.getString(R.string.toast_or_desc_advert_all_open), Integer.valueOf(10));
                }
                MiShareUtils.collapseStatusBar(applicationContext);
                ToastUtil.showToast(applicationContext, format, 0);
            }
        }
    }

    /**
     * A completed task whose setSend is 0 reports its files. Any other completed task reports a
     * remote result, using errorCode, or setSend when errorCode is 0. A cancelled task is marked
     * failed. Every path ends by lowering the send count.
     */
    private void handleTransferFinish(TransferResult transferResult, int errorCode) {
        // errorCode is 0 from EnabledState and ConnectedState and 8 from DisabledState. Example: a
        // completed task with status error 4 reports 4 normally and 8 after a disable.
        ShareTaskState taskState = TaskManager.getInstance().findTask(transferResult.taskId);
        if (taskState == null) {
            MiShareLogger.error("MelbeZo", "handleTransferFinish cannot find task");
            return;
        }
        if (taskState.getStatus().error == 0 && transferResult.completed) {
            taskState.onFilesSelected(transferResult.infos, transferResult.fileCount);
        } else if (transferResult.completed) {
            if (errorCode == 0) {
                errorCode = taskState.getStatus().error;
            }
            taskState.onRemoteResult(transferResult.notifyPeer, true, 1, errorCode);
        } else {
            taskState.markFailed(transferResult.notifyPeer, transferResult.errorCode);
        }
        decrementSendCount(taskState);
    }

    /**
     * Payload of message 20 from the file transfer callbacks. A completed result carries file
     * infos and the finished count; a cancelled one carries notifyPeer and its code.
     */
    private static class TransferResult {

        public final String taskId;

        public int fileCount;

        public FileInfo[] infos;

        public boolean completed;

        public boolean notifyPeer;

        public int errorCode;

        /**
         * finishedCount is the number of files finished, counted by onFinish.
         */
        public static TransferResult createCompleted(String completedTaskId, FileInfo[] fileInfos, int finishedCount) {
            TransferResult result = new TransferResult(completedTaskId);
            result.completed = true;
            result.infos = fileInfos;
            result.fileCount = finishedCount;
            return result;
        }

        public static TransferResult createCancelled(String cancelledTaskId, boolean notifyRemote, int cancelCode) {
            TransferResult result = new TransferResult(cancelledTaskId);
            result.completed = false;
            result.notifyPeer = notifyRemote;
            result.errorCode = cancelCode;
            return result;
        }

        private TransferResult(String id) {
            this.taskId = id;
        }
    }

    /**
     * Pairs a send task with its built config while it sits in taskConfigs or pendingTasks.
     */
    private static class TransferConfigEntryHolder {

        ShareTaskState task;

        FileTransferConfig config;

        TransferConfigEntryHolder(ShareTaskState shareTaskState, FileTransferConfig fileTransferConfig) {
            task = shareTaskState;
            config = fileTransferConfig;
        }
    }

    @Override
    public void startDifferentAccountAdvertising() {
        // Sets the flag read by messages 26 and 29, starts advertising at once if bound, and asks
        // the listener to start advertising as well.
        MiShareLogger.debug("MelbeZo", "startDifferentAccountAdvertising");
        this.advertisingForOtherAccount = true;
        MiShareUtils.acceptIfNotNull(this.connectionManager, (Consumer<Connectivity>) d -> advertiseForOtherAccount(d));
        this.shareListener.startAdvert();
    }

    private void advertiseForOtherAccount(Connectivity connectivity) {
        connectivity.startAdvertising(new AdvertisingConfig.AdvertisingConfigBuilder().setType(1).build(), this.advertiseCallback);
    }

    @Override
    public void stopDifferentAccountAdvertising() {
        MiShareLogger.debug("MelbeZo", "stopDifferentAccountAdvertising");
        // Clears the flag so that later screen-on and wifi-up messages skip advertising, and stops
        // advertising now if bound.
        this.advertisingForOtherAccount = false;
        MiShareUtils.acceptIfNotNull(this.connectionManager, (Consumer<Connectivity>) d -> stopAdvertising(d));
        this.shareListener.startAdvert();
    }

    private void stopAdvertising(Connectivity connectivity) {
        connectivity.stopAdvertising(this.advertiseCallback);
    }

    @Override
    public void onScreenStateChanged(boolean enabled) {
        // Screen on maps to 26 and screen off to 27.
        this.stateMachine.sendMessage(enabled ? 26 : 27);
    }

    public void setAdvertiseMode(boolean advert) {
        // true maps to 29, which may start advertising while enabling; false maps to 28.
        this.stateMachine.sendMessage(advert ? 29 : 28);
    }

    public void enable() {
        MiShareLogger.debug("MelbeZo", "enable()");
        this.stateMachine.sendMessage(1);
    }

    public void disable() {
        MiShareLogger.debug("MelbeZo", "disable()");
        // Skips the send when the state machine has no handler.
        if (this.stateMachine != null && this.stateMachine.getHandler() != null) {
            this.stateMachine.sendMessage(2);
        }
    }

    public int getState() {
        return this.state;
    }

    @Override
    public void cancel(ShareTaskState shareTaskState) {
        this.stateMachine.sendMessage(6, shareTaskState);
    }

    @Override
    public void sendTask(ShareTaskState shareTaskState) {
        this.stateMachine.sendMessage(5, shareTaskState);
    }

    public void queueFile(ShareTaskState shareTaskState) {
        // The task is marked created before the receive request (7) checks its status.
        shareTaskState.markCreated();
        this.stateMachine.sendMessage(7, shareTaskState);
    }

    public void resumeTask(ShareTaskState shareTaskState) {
        // Message 8: in EnabledState it cancels a task in status 0 or 1; when no enabled state is
        // current, DefaultState dismisses all notifications.
        this.stateMachine.sendMessage(8, shareTaskState);
    }

    @Override
    public void stopDiscover() {
        MiShareLogger.debug("MelbeZo", "stopDiscover()");
        this.stateMachine.sendMessage(4);
    }

    @Override
    public void destroy() {
        this.stateMachine.quit();
    }

    public void requestThumbnail(ShareTaskState wrappedTaskState, IThumbnailCallback thumbnailCallback) {
        // The callback is stored before message 22 so that startThumbnail finds it under the task
        // id.
        this.thumbnailCallbacks.put(wrappedTaskState.getTaskId(), thumbnailCallback);
        ShareStateMachine shareStateMachine = this.stateMachine;
        shareStateMachine.sendMessage(22, wrappedTaskState);
    }

    @Override
    public void startDiscover(int mode, String reason) {
        // mode and reason are not used; every call sends message 3.
        this.stateMachine.sendMessage(3);
    }

    private void notifyDeviceChanged(RemoteDevice remoteDevice) {
        // Both device notifications tag the device with discover source 5 before passing it to the
        // listener.
        DeviceUtil.setDiscoverSource(remoteDevice, 5);
        this.shareListener.onDeviceUpdated(remoteDevice);
    }

    private void notifyDeviceLost(RemoteDevice remoteDevice) {
        DeviceUtil.setDiscoverSource(remoteDevice, 5);
        this.shareListener.onDeviceLost(remoteDevice);
    }

    private void decrementSendCount(ShareTaskState shareTaskState) {
        // Only send tasks are counted. The count never drops below 0; a call at 0 only logs a
        // warning.
        if (!shareTaskState.getStatus().send) {
            return;
        }
        if (stateMachine.activeState.taskCount > 0) {
            stateMachine.activeState.taskCount--;
        } else MiShareLogger.warn("MelbeZo", "trace send task count fail");
    }

    private void postToMain(Runnable runnable) {
        this.mainHandler.post(runnable);
    }

    private void setState(int newState) {
        updateState(newState, false);
    }

    private void updateState(int newState, boolean alwaysNotify) {
        // Notifies the listener with (old, new) only on a change unless alwaysNotify is set.
        // Example: 4 then 4 again reports nothing, while 4 then 6 reports (4, 6).
        if (this.state != newState || alwaysNotify) {
            MiShareLogger.info("MelbeZo", "state: " + this.state + " -> " + newState);
            int lastState = this.state;
            this.state = newState;
            this.shareListener.updateState(lastState, newState);
        }
    }

    private void onTaskProgress(String taskId, long progress, boolean accumulate) {
        ShareTaskState task = TaskManager.getInstance().findTask(taskId);
        if (task == null) {
            MiShareLogger.error("MelbeZo", "onTaskProgress cannot find task");
            return;
        }
        TaskInfo status = task.getStatus();
        // status.startTime holds the bytes of finished files. Example with files of 100 and 50
        // bytes: progress 40 reports 40; finishing file 1 adds 100 to the base and reports 100;
        // progress 20 in file 2 reports 120.
        long totalProgress = status.startTime + progress;
        if (accumulate) {
            status.startTime += progress;
        }
        // transferredBytes is passed as the total; for received tasks it was set to the mission
        // total.
        task.onProgressUpdate(totalProgress, status.transferredBytes);
    }

    private void onTaskStart(String taskId, long progress) {
        ShareTaskState task = TaskManager.getInstance().findTask(taskId);
        if (task == null) {
            MiShareLogger.error("MelbeZo", "onTaskStart cannot find task");
            return;
        }
        // The size from onConfirmed becomes the task's starting progress; statistics record a
        // start only for send tasks.
        task.onProgress(progress);
        if (task.getStatus().send) {
            StatTracker.recordStart(task, false);
        }
    }

    private void reportTask(MiShareTask task, Mission mission) {
        // Shows nothing without a notifier or a task.
        if (this.notifier != null && task != null) {
            this.notifier.showReceive(this.context, task, mission);
        }
    }
}
