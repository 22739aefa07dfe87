/*
 * Runs the share stack as an Android service. It owns a union controller, a Lyra controller
 * (NoopLyraShare when Lyra is unsupported), the device list, a prepare helper and a notifier, and
 * hands a MiShareServiceStub to clients. Binder calls and broadcasts feed a few flows: discovery
 * start and stop; the switch flow, which turns different-account advertising on or off through the
 * prepare helper and onPrepareResult; and sends, which arrive as SEND_TASK start commands.
 * updateState pushes states to remote listeners. Receivers registered in onCreate are released in
 * onDestroy, which also sets destroyed so later binder calls fail.
 */
package com.miui.mishare.connectivity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.tap.TapSendData;

import broadcast.LocalBroadcastHelper;
import app.mishare.util.DrariRoCastHelper;
import app.fold.FoldableUtil;
import stats.StatTracker;
import app.device.BluetoothStateManager;
import discover.DeviceListManager;
import app.lyra.LyraManager;
import app.lyra.LyraShare;
import app.lyra.NoopLyraShare;
import app.lyra.RemoteDeviceCallback;
import nfc.task.NfcShareTaskManager;
import nfc.task.ShareTask;
import app.notification.TransferUiDomain;
import mishare.transfer2.PermissionHelper;
import app.device.DiscoveredDevice;
import app.status.GlobalStatusManager;
import app.tap.TapDataUtil;
import app.task.AdvertAutoCloser;
import app.task.PrepareHelper;
import app.task.ShareService;
import app.task.ShareTaskState;
import app.task.SwitchStateHelper;
import app.task.TaskManager;
import app.share.ui.CancelConfirmPresenter;
import app.share.ui.TaskProgressPresenter;
import app.melbezo.MelbeZoManager;
import app.util2.ClipDataHelper;
import app.util2.DeviceUtil;
import app.util2.FileUtils;
import app.util2.MiShareLogger;
import app.util2.SdkCompatUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiShareService extends Service implements ShareService, ShareDisableManager.ShareModule {

    /**
     * Static, so it outlives a service instance. This class only clears it: on prepare failure, on
     * permission denial, and on the disable path that shows the close toast.
     */
    public static boolean advertAllActive;
    private TransferUiDomain shareNotifier;
    /**
     * Label of the latest discover request. The stub sets it before discovery starts. It is reused
     * as the statistics source for sends, as the task label in SEND_TASK, and by onShareEnvReady.
     */
    String discoverSource;
    MelbeZoManager unionController;
    /**
     * Elapsed-realtime base set by markStartTime. elapsedSinceStart measures from the discover
     * request to the moment a send is recorded.
     */
    private long discoverStartTime;
    DrariRoCastHelper screenThrowController;
    private AdvertAutoCloser idleMonitor;
    RemoteDeviceCallback lyraController;
    /**
     * Per-channel connection flags. isBusy and setAdvertMode treat their OR as the service's busy
     * state.
     */
    private boolean unionConnected;
    private boolean lyraConnected;
    /**
     * Null after onDestroy. Every use in this class checks it for null first, and so do the stub
     * and DiscoverStateCallback.
     */
    PrepareHelper prepareManager;
    DeviceListManager discoverManager;
    private BroadcastReceiver settingsReceiver;
    /**
     * Both callback lists are guarded by synchronizing on the list itself. RemoteCallbackList
     * allows only one broadcast at a time, and each beginBroadcast must be matched by
     * finishBroadcast.
     */
    final RemoteCallbackList stateListeners = new RemoteCallbackList();
    final RemoteCallbackList taskStateListeners = new RemoteCallbackList();
    /**
     * Set in onDestroy. checkNotDestroyed turns it into a RemoteException for binder callers, and
     * the stub's startDiscover also reads it.
     */
    boolean destroyed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WifiStateReceiver wifiReceiver = new WifiStateReceiver();
    private final PermissionReceiver permissionReceiver = new PermissionReceiver();
    private final ScreenStateHandler screenStateListener = new ScreenStateHandler();
    private final RestartReceiver restartReceiver = new RestartReceiver();
    private final BluetoothStateListener bluetoothListener = new BluetoothStateListener();
    /**
     * The stub keeps this service and works on its package-private fields directly.
     */
    private final IMiShareService.Stub binder = new MiShareServiceStub(this);
    private final CancelGuard cancelGuard = new CancelGuard();

    /**
     * Maps the switch value carried by a broadcast. 2 enables. 1 disables while keeping
     * same-account sharing. 0 disables fully. Any other value, such as the -1 default for a
     * missing extra, is ignored.
     */
    private void applySwitchState(int state) {
        if (2 == state) {
            handleSwitchStateChanged(true, true);
        } else if (1 == state) {
            handleSwitchStateChanged(false, true);
        } else if (state == 0) {
            handleSwitchStateChanged(false, false);
        }
    }

    final void notifyEvent(String reason) {
    }

    final void notifyTaskEvent(String reason, ShareTaskState taskState) {
    }

    // Reports state 3 to listeners when MiShare, Wi-Fi and Bluetooth are all on.
    final int adjustState(int state) {
        // Only states 0 and 1 are lifted. For example, newState 1 with near share ready, Wi-Fi on
        // and Bluetooth on becomes 3, while 4 passes through unchanged.
        if (state == 1 || state == 0) {
            WifiManager wifiManager = (WifiManager) getSystemService("wifi");
            if (SettingsUtils.isNearShareReady(MiShareApplication.getInstance()) && wifiManager.isWifiEnabled() && BluetoothStateManager.isEnabled(this)) {
                MiShareLogger.debug("MiShareService", "changeState to enabled. ori " + state);
                state = 3;
            }
        }
        return state;
    }

    /**
     * Shared tail of both send paths. It shows the advance state and records the add, then hands
     * the task to Lyra or to the union controller; only the union path also shows the task as
     * started. Last, it records the send with the time since the discover request.
     */
    private void sendTask(ShareTaskState taskState, boolean isLyra) {
        MiShareLogger.debug("MiShareService", "action send add task:" + taskState.getTaskId());
        shareNotifier.showAdvanceState(taskState);
        StatTracker.trackTaskAdded(taskState.getTaskId(), "设备列表页", taskState.isReady(), false);
        if (isLyra) {
            MiShareLogger.debug("MiShareService", "send file by lyra");
            lyraController.sendTask(taskState);
        } else {
            MiShareLogger.debug("MiShareService", "send file by union");
            shareNotifier.showTaskStarted(taskState);
            unionController.sendTask(taskState);
        }
        StatTracker.trackSendStarted(taskState.getStatus(), discoverSource, elapsedSinceStart(), isLyra);
    }

    /**
     * Guard at the top of most binder methods. After onDestroy it fails the call with a
     * RemoteException instead of reaching controllers that were destroyed.
     */
    final void checkNotDestroyed() throws RemoteException {
        if (destroyed) {
            throw new RemoteException("service destroyed");
        }
    }

    private long elapsedSinceStart() {
        return SystemClock.elapsedRealtime() - discoverStartTime;
    }

    /**
     * Unregisters one discover callback. Only when the last one is gone (count 0) does it reset
     * prepare, stop both channels and save, then clear, the device list. Both callers post it, so
     * it runs on the main thread.
     */
    final void handleStopDiscover(IMiShareDiscoverCallback callback) {
        int count = discoverManager.unregisterDiscoverCallback(callback);
        MiShareLogger.debug("MiShareService", "handleStopDiscover discoverCallbackCount: " + count);
        if (count == 0) {
            PrepareHelper prepare = prepareManager;
            if (prepare != null) {
                prepare.reset();
            }
            unionController.stopDiscover();
            lyraController.stopDiscover();
            discoverManager.saveDevicesAndRemoveAll();
            // Re-check after three minutes whether the share modules may be disabled.
            mainHandler.postDelayed(() -> resetDiscoverState(), 180000L);
        }
    }

    /**
     * Enabling starts prepare for send, and the outcome is handled in onPrepareResult. Disabling
     * sets switch status 1 when same-account sharing stays and permissions are held, leaves it
     * unchanged when permissions are missing, and sets 0 otherwise. In every disable case it then
     * resets prepare, stops different-account advertising on both channels and drops the settings
     * receiver.
     */
    private void handleSwitchStateChanged(boolean enabled, boolean sameAccount) {
        MiShareLogger.debug("MiShareService", "handleSwitchStateChanged: " + enabled);
        if (enabled) {
            PrepareHelper prepare = prepareManager;
            if (prepare != null) {
                prepare.startPrepareForSend(state -> onPrepareResult(state));
            } else {
                MiShareLogger.error("MiShareService", "no prepare when advertAll enable");
            }
        } else {
            if (sameAccount) {
                if (PermissionHelper.checkPermissions(this, false, false)) {
                    MiShareLogger.debug("MiShareService", "change switch state same account has permission");
                    SwitchStateHelper.changeSwitchStatus(1);
                }
            } else {
                SwitchStateHelper.changeSwitchStatus(0);
            }
            PrepareHelper prepare = prepareManager;
            if (prepare != null) {
                prepare.reset();
            } else {
                MiShareLogger.error("MiShareService", "no prepare when advertAll disable");
            }
            unionController.stopDifferentAccountAdvertising();
            lyraController.stopDifferentAccountAdvertising();
            unregisterSettingsReceiver();
            // Clearing the flag here means the close toast and the status-bar collapse appear at
            // most once per active advertAll.
            if (advertAllActive && LyraManager.isSupportMiShare() && SwitchStateHelper.isSameAccountStatus()) {
                advertAllActive = false;
                ToastUtil.showToast(this, getText(R.string.toast_or_desc_advert_all_close), 0);
                MiShareUtils.collapseStatusBar(this);
            }
        }
    }

    private static void resetDiscoverState() {
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    /**
     * Result 1 is success: switch status becomes 2, the union controller is enabled, both channels
     * advertise to other accounts, settings changes are watched, and state 3 is reported. Results
     * 2 and 4 set switch status 0, and result 3 sets it to 1; all three then clear advertAll and
     * report state 1. Result 0 reports state 1. Any other value is ignored.
     */
    private void onPrepareResult(int result) {
        if (result != 0) {
            if (result != 1) {
                if (result == 2) {
                    MiShareLogger.warn("MiShareService", "disable advertAll for prepare permission or foreground failed");
                    SwitchStateHelper.changeSwitchStatus(0);
                } else if (result != 3) {
                    if (result != 4) {
                        return;
                    }
                    MiShareLogger.warn("MiShareService", "disable advertAll for prepare permission or foreground failed");
                    SwitchStateHelper.changeSwitchStatus(0);
                } else {
                    SwitchStateHelper.changeSwitchStatus(1);
                    MiShareLogger.warn("MiShareService", "disable advertAll for prepare wifi failed");
                }
                advertAllActive = false;
                updateState(2, 1);
                return;
            }
            SwitchStateHelper.changeSwitchStatus(2);
            unionController.enable();
            unionController.startDifferentAccountAdvertising();
            lyraController.startDifferentAccountAdvertising();
            registerSettingsReceiver();
            updateState(2, 3);
            return;
        }
        updateState(2, 1);
        // The status bar is collapsed only when advertAll is on and Lyra is supported.
        if (advertAllActive && LyraManager.isSupportMiShare()) {
            MiShareUtils.collapseStatusBar(this);
        }
    }

    private void handleDiscoverCallback(IMiShareDiscoverCallback callback) {
        handleStopDiscover(callback);
    }

    /**
     * Posted so that stops coming from the device list run on the main thread, like stops from the
     * binder.
     */
    private void postStopDiscover(IMiShareDiscoverCallback callback) {
        postToHandler(() -> handleDiscoverCallback(callback));
    }

    private void sendTaskByLyra(ShareTaskState taskState) {
        sendTask(taskState, true);
    }

    private void sendTaskByUnion(ShareTaskState taskState) {
        sendTask(taskState, false);
    }

    /**
     * For a PC manager device the task gets a fresh id before the retry. Every task-state listener
     * is then told about the task, so it can follow the id change, and the send restarts through
     * startSendService.
     */
    private void handleTaskRetry(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        if (task != null && DeviceUtil.isPcManagerDevice(task.device)) {
            task.taskId = DiscoveredDevice.newTaskId();
        }
        synchronized (taskStateListeners) {
            // Walks the list from the last index down to 0. A listener that throws RemoteException
            // is logged and skipped, and finishBroadcast still runs.
            for (int i = taskStateListeners.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    ((IMiShareTaskStateListener) taskStateListeners.getBroadcastItem(i)).onTaskIdChanged(task);
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("MiShareService", "notificationRetry: ", e);
                }
            }
            taskStateListeners.finishBroadcast();
        }
        if (task != null) {
            startSendService(task);
        }
    }

    final void markStartTime() {
        discoverStartTime = SystemClock.elapsedRealtime();
    }

    private void registerSettingsReceiver() {
        // Drops any earlier receiver first, so repeated success results never leave two receivers
        // registered.
        unregisterSettingsReceiver();
        settingsReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    MiShareLogger.debug("MiShareService", "Receive action: " + intent.getAction());
                    // A device name or turbo mode change restarts different-account advertising on
                    // both channels, stopping both before starting them again.
                    if ("com.miui.action.edit_device_name".equals(intent.getAction()) || "com.miui.mishare.action.TURBO_MODE_CHANGE".equals(intent.getAction())) {
                        unionController.stopDifferentAccountAdvertising();
                        lyraController.stopDifferentAccountAdvertising();
                        unionController.startDifferentAccountAdvertising();
                        lyraController.startDifferentAccountAdvertising();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.action.edit_device_name");
        filter.addAction("com.miui.mishare.action.TURBO_MODE_CHANGE");
        SdkCompatUtils.registerReceiver(this, settingsReceiver, filter, null, null, 2);
    }

    /**
     * The notification's task is resolved through TaskManager, and ids it no longer knows are only
     * logged.
     */
    private void handleProgressDelete(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        ShareTaskState taskState = TaskManager.getInstance().findTask(task.taskId);
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "remote receive, task not found: " + task.taskId);
            return;
        }
        MiShareLogger.info("MiShareService", "remoteNotificationProgressDelete:" + taskState.getTaskId());
        shareNotifier.updateTitle(taskState.getTaskId(), false);
        notifyTaskEvent("remoteNotificationProgressDelete", taskState);
    }

    /**
     * Accepting from the notification retitles the task and queues the file on the union
     * controller, the same call the stub's receive makes.
     */
    private void handleReceiveTask(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        ShareTaskState taskState = TaskManager.getInstance().findTask(task.taskId);
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "remote receive, task not found: " + task.taskId);
            return;
        }
        shareNotifier.updateTitle(taskState.getTaskId(), true);
        notifyTaskEvent("remoteNotificationReceiveTask", taskState);
        unionController.queueFile(taskState);
    }

    /**
     * Refusing from the notification calls resumeTask on the union controller, matching the stub's
     * refuse.
     */
    private void handleRefuseTask(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        ShareTaskState taskState = TaskManager.getInstance().findTask(task.taskId);
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "remote refuse, task not found: " + task.taskId);
            return;
        }
        shareNotifier.updateTitle(taskState.getTaskId(), true);
        notifyTaskEvent("remoteNotificationRefuseTask", taskState);
        unionController.resumeTask(taskState);
    }

    /**
     * Binder threads use this to move controller work onto the main looper.
     */
    final void postToHandler(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Sends are routed back through onStartCommand as SEND_TASK. The clip data and the read-URI
     * grant travel with the intent, so its content URIs are readable when the command runs.
     */
    final void startSendService(MiShareTask task) {
        Intent intent = new Intent("com.miui.mishare.action.SEND_TASK");
        intent.setClass(this, MiShareService.class);
        intent.setClipData(task.clipData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("task", task);
        startService(intent);
    }

    /**
     * Disables advertAll, keeping same-account sharing if that switch is open, then asks the
     * disable manager whether the modules can be turned off.
     */
    private void stopAdvertAll(String reason) {
        MiShareLogger.debug("MiShareService", "stop advertAll, try disable: " + reason);
        handleSwitchStateChanged(false, SwitchStateHelper.isSameAccountOpen());
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    /**
     * Nulling the field keeps a second call from unregistering the same receiver again, which
     * Android rejects with IllegalArgumentException.
     */
    private void unregisterSettingsReceiver() {
        BroadcastReceiver receiver = settingsReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            settingsReceiver = null;
        }
    }

    public void turnOff() {
        // Same path as a switch broadcast of 1: it disables while keeping same-account status.
        handleSwitchStateChanged(false, true);
    }

    public String getDiscoverSource() {
        return discoverSource;
    }

    // DeviceListener's callers (DefaultDiscoveryListener, SameAccountShare, OneHopShareManager)
    // report a found or updated device through onDeviceUpdated and a lost one through onDeviceLost.
    @Override
    public void onDeviceUpdated(RemoteDevice device) {
        discoverManager.addOrUpdateDevice(device);
    }

    @Override
    public IMiShareService.Stub getBinder() {
        return binder;
    }

    @Override
    public void updateState(int oldState, int newState) {
        // oldState is only logged. Listeners receive the adjusted value, while
        // StateBroadcastRegistry gets the raw newState. For example, newState 1 with everything
        // ready reaches listeners as 3 but is stored as 1.
        MiShareLogger.debug("MiShareService", "state " + oldState + " -> " + newState);
        synchronized (stateListeners) {
            int adjustedState = adjustState(newState);
            for (int i = stateListeners.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    ((IMiShareStateListener) stateListeners.getBroadcastItem(i)).onStateChanged(adjustedState);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            stateListeners.finishBroadcast();
        }
        StateBroadcastRegistry.setState(newState);
    }

    // The service counts as busy while either the union or the Lyra channel is connected.
    @Override
    public void setAdvertMode(boolean fromUnion, boolean connected) {
        MiShareLogger.debug("MiShareService", "onConnectStateChanged() called with: fromUnion = [" + fromUnion + "], isConnected = [" + connected + "]");
        // Acts only when the OR of the two flags flips. For example, union connects while Lyra is
        // idle: false becomes true, so the transfer flag is set. If Lyra then connects as well,
        // the OR stays true and nothing happens. A flip to true needs connected true, and a flip
        // to false needs connected false, so connected equals newConnected whenever
        // setInTransferring runs.
        boolean oldConnected = unionConnected || lyraConnected;
        if (fromUnion) {
            unionConnected = connected;
        } else {
            lyraConnected = connected;
        }
        boolean newConnected = unionConnected || lyraConnected;
        MiShareLogger.debug("MiShareService", "onConnectStateChanged: oldState = " + oldConnected + ", newState = " + newConnected);
        if (oldConnected == newConnected) {
            return;
        }
        SettingsUtils.setInTransferring(this, connected);
        // Going idle resumes the auto-closer and lets the disable manager decide again whether the
        // modules may be turned off.
        if (!newConnected) {
            idleMonitor.onResume();
            ShareDisableManager.getInstance().checkShouldDisable();
        }
    }

    @Override
    public void startAdvert() {
        // Tells the auto-closer that advertising changed.
        idleMonitor.onAdvertChanged();
    }

    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        super.enforceCallingOrSelfPermission(permission, message);
    }

    @Override
    public void stopAdvert() {
        // Shows only the "operate too fast" toast. onStartCommand calls it when a send repeats a
        // task that is still in progress.
        ToastUtil.showToastById(this, R.string.operate_too_fast, 0);
    }

    @Override
    public void onDeviceLost(RemoteDevice device) {
        discoverManager.removeDevice(device);
    }

    @Override
    public void stopAll() {
        // Tells the prepare helper that the foreground is gone.
        PrepareHelper prepare = prepareManager;
        if (prepare != null) {
            prepare.onForegroundChanged(false);
        } else {
            MiShareLogger.error("MiShareService", "no prepare when stop");
        }
    }

    @Override
    public boolean isBusy() {
        return unionConnected || lyraConnected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        MiShareLogger.debug("MiShareService", "onBind: intent hashCode" + intent.hashCode());
        MiShareLogger.debug("MiShareService", "onBind action: " + intent.getAction());
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        FoldableUtil.getInstance().onConfigurationChanged(this, configuration);
        // After a configuration change, such as a fold, that disallows one-hop, the one-hop send
        // callback is dropped. Any failure is caught and logged, so the superclass still receives
        // the change.
        if (!FoldableUtil.isOneHopAllowed(this)) {
            try {
                MiShareLogger.info("MiShareService", "onConfigurationChanged|unregisterOneHopSendCallback");
                binder.unregisterOneHopSendCallback(null);
            } catch (Throwable t) {
                MiShareLogger.errorWithThrowable("MiShareService", "onConfigurationChanged", t);
            }
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MiShareLogger.debug("MiShareService", "onCreate");
        SettingsUtils.syncLegacyAgreements(this);
        // The notifier is built first because the task manager, one-hop discovery and the union
        // controller each take a part of it.
        shareNotifier = new TransferUiDomain(this);
        TaskManager.getInstance().addListener(shareNotifier);
        OneHopInteraction.getInstance().setDiscoveryCallback(shareNotifier.getProgressTracker());
        discoverManager = DeviceListManager.getInstance();
        // Device-list events that carry a discover callback stop discovery for that callback on
        // the main thread.
        discoverManager.setDeviceListener(callback -> postStopDiscover(callback));
        unionController = new MelbeZoManager(this, shareNotifier.getNotificationHelper(), this);
        String log;
        // Picking NoopLyraShare on unsupported devices keeps lyraController non-null, so the calls
        // below use it without checks.
        if (LyraManager.isSupportMiShare()) {
            lyraController = new LyraShare(this, this);
            log = "create LyraShare";
        } else {
            lyraController = new NoopLyraShare();
            log = "create LyraShareNull";
        }
        MiShareLogger.debug("MiShareService", log);
        wifiReceiver.registerWifiActions();
        permissionReceiver.registerPermissionActions();
        restartReceiver.registerRestartAction();
        BluetoothStateManager.getInstance().register(this, bluetoothListener);
        FileUtils.migrateLegacyFiles(this);
        // Starts with sending marked on and the in-transfer flag cleared. onDestroy turns sending
        // off again.
        GlobalStatusManager.getInstance().setSending(true);
        SettingsUtils.setInTransferring(this, false);
        idleMonitor = new AdvertAutoCloser(this);
        FoldableUtil.getInstance().init(this);
        prepareManager = new PrepareHelper(this);
        GlobalEnvMonitor.getInstance().addListener(screenStateListener);
        ShareDisableManager.getInstance().addModule(this);
    }

    @Override
    public void onDestroy() {
        MiShareLogger.debug("MiShareService", "onDestroy");
        super.onDestroy();
        // Set right after super.onDestroy, so binder calls that arrive during teardown fail in
        // checkNotDestroyed.
        destroyed = true;
        unionController.destroy();
        lyraController.destroy();
        discoverManager.destroy();
        unregisterSettingsReceiver();
        wifiReceiver.unregisterWifiReceiver();
        permissionReceiver.unregisterPermissionActions();
        restartReceiver.unregisterRestartAction();
        BluetoothStateManager.getInstance().unregister(this, bluetoothListener);
        GlobalStatusManager.getInstance().setSending(false);
        // With the field null, the prepare steps in receivers, posted work and
        // DiscoverStateCallback are skipped.
        prepareManager = null;
        TaskManager.getInstance().removeListener(shareNotifier);
        GlobalEnvMonitor.getInstance().removeListener(screenStateListener);
        OneHopInteraction.getInstance().removeDiscoveryCallback(shareNotifier.getProgressTracker());
        ShareDisableManager.getInstance().removeModule(this);
        // The module is removed before the final check, so the disable manager decides without
        // this service.
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    @Override
    public void onShareEnvReady() {
        // Only when near share is ready, discovery restarts on both channels with the last
        // request's source and state 4 is reported. These are the same steps as a successful
        // prepare in DiscoverStateCallback.
        if (SettingsUtils.isNearShareReady(MiShareApplication.getInstance())) {
            unionController.startDiscover(2, getDiscoverSource());
            lyraController.startDiscover(2, getDiscoverSource());
            updateState(2, 4);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        MiShareLogger.debug("MiShareService", "onStartCommand action=" + (intent == null ? "<null intent>" : intent.getAction()));
        // A null intent or a missing action stops the service and asks the system not to restart
        // it.
        if (action == null) {
            stopSelf();
            return START_NOT_STICKY;
        } else if ("com.miui.mishare.action.NFC_CHECK_DISABLE".equals(action)) {
            // Only triggers a disable check, and also returns not-sticky.
            ShareDisableManager.getInstance().checkShouldDisable();
            return START_NOT_STICKY;
        } else if ("com.miui.mishare.action.START_MISHARE_FOREGROUND".equals(action)) {
            PrepareHelper prepare = prepareManager;
            if (prepare != null) {
                prepare.onForegroundChanged(true);
            } else {
                MiShareLogger.error("MiShareService", "no prepare when foreground");
            }
        } else if ("com.miui.mishare.action.SEND_TASK".equals(action)) {
            MiShareTask task = intent.getParcelableExtra("task");
            if (task == null) {
                MiShareLogger.error("MiShareService", "send task is null");
                return START_NOT_STICKY;
            }
            MiShareLogger.info("MiShareService", "send taskId: " + task.taskId);
            ShareTaskState existingTask = TaskManager.getInstance().findTask(task.taskId);
            // A repeated send for a task that is still in progress is refused with a toast and
            // performs no other work.
            if (existingTask != null && existingTask.getStatus().isInProgress()) {
                MiShareLogger.info("MiShareService", "taskId had existed, return!");
                stopAdvert();
                return START_STICKY;
            }
            boolean isOneHop = intent.getBooleanExtra("using_one_hop", false);
            MiShareLogger.info("MiShareService", "is using one hop: " + isOneHop);
            // One-hop sends go straight to OneHopInteraction and create no TaskManager task here.
            if (isOneHop) {
                OneHopInteraction.getInstance().sendUriFiles(ClipDataHelper.getUris(task.clipData));
                OneHopInteraction.getInstance().sendTask(task, null);
            } else {
                // Tap data comes from this intent, or, if that yields none, from the share intent
                // held by OneHopInteraction.
                TapSendData tapSendData = TapDataUtil.buildTapSendData(intent);
                if (tapSendData == null) {
                    tapSendData = TapDataUtil.buildTapSendData(OneHopInteraction.getInstance().getShareIntent());
                }
                // The task is created, marked started and labelled with the discover source. Lyra
                // tasks need only their clip data prepared, union tasks their full data, and
                // sendTask runs in the completion callback.
                ShareTaskState taskState = TaskManager.getInstance().createTaskWithData(task, true, tapSendData);
                taskState.markStarted();
                taskState.setLabel(discoverSource);
                if (taskState.isHandledByLyra()) {
                    taskState.prepareClipDataAsync(() -> sendTaskByLyra(taskState));
                } else {
                    taskState.prepareDataAsync(this, () -> sendTaskByUnion(taskState));
                }
            }
        } else if ("com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK".equals(action)) {
            shareNotifier.handleServiceEvent(this, intent, binder, true);
        } else if ("com.miui.mishare.action.NOTIFICATION_SEND_CLICK".equals(action)) {
            new TaskProgressPresenter(this, binder).startProgress(intent);
        } else if ("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE".equals(action)) {
            String taskId = intent.getStringExtra("task_id");
            if (!TextUtils.isEmpty(taskId)) {
                shareNotifier.dismissTask(taskId);
            }
        } else if ("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                MiShareTask task = extras.getParcelable("task");
                if (task != null) {
                    // A confirmed cancel goes straight to the binder's cancel and clears its
                    // debounce record. An unconfirmed one must first pass CancelGuard.
                    boolean confirmed = intent.getBooleanExtra("confirmed", false);
                    if (confirmed) {
                        try {
                            binder.cancel(task);
                            cancelGuard.removeCancelRecord(task.taskId);
                        } catch (RemoteException e) {
                            MiShareLogger.errorWithThrowable("MiShareService", "cancel task error", e);
                        }
                    } else if (!cancelGuard.allowCancel(task.taskId)) {
                        MiShareLogger.debug("MiShareService", "ignore " + task.taskId + " quick cancel");
                        return START_STICKY;
                    } else {
                        ShareTaskState taskState = TaskManager.getInstance().findTask(task.taskId);
                        if (taskState != null) {
                            // Lyra tasks are cancelled through the NFC job found by the task
                            // title. Union tasks open a confirmation UI, and the stored task is
                            // put back into the extras when the incoming one has no clip data.
                            if (taskState.isHandledByLyra()) {
                                ShareTask nfcTask = NfcShareTaskManager.getInstance().findJob(taskState.getTitle());
                                if (nfcTask != null) {
                                    nfcTask.onStateChanged(false);
                                }
                            } else {
                                if (task.clipData == null) {
                                    extras.putParcelable("task", taskState.getTask());
                                    intent.putExtras(extras);
                                }
                                new CancelConfirmPresenter(this, binder).start(intent);
                            }
                        } else {
                            // Unknown ids clear their debounce record, so a later tap for the same
                            // id is not blocked.
                            MiShareLogger.warn("MiShareService", "cancel task from action not found: " + task.taskId);
                            cancelGuard.removeCancelRecord(task.taskId);
                        }
                    }
                }
            }
        }
        MiShareLogger.debug("MiShareService", "onStartCommand return sticky");
        // All other paths, including unknown actions, return START_STICKY.
        return START_STICKY;
    }

    @Override
    public boolean triggerModuleDisable() {
        // Discovery is stopped only while a callback is registered, but the union controller is
        // disabled every time, and the method always reports true.
        if (discoverManager.getRegisteredCallbackCount() != 0) {
            lyraController.stopDiscover();
            unionController.stopDiscover();
            discoverManager.saveDevicesAndRemoveAll();
        }
        unionController.disable();
        return true;
    }

    private class BluetoothStateListener implements BluetoothStateManager.StateObserver {

        @Override
        public void onStateChanged(boolean enabled) {
            MiShareLogger.debug("MiShareService", "is bt enable: " + enabled);
            // Bluetooth off cancels pending tasks before advertAll is stopped. Bluetooth on only
            // asks the disable manager whether the modules can be enabled again.
            if (!enabled) {
                TaskManager.getInstance().cancelPendingTasks();
                stopAdvertAll("blueTooth");
            } else {
                ShareDisableManager.getInstance().checkShouldEnable();
            }
        }
    }

    // Ignores repeated cancel requests for the same task that arrive within 700 ms.
    private class CancelGuard {

        /**
         * Task id mapped to the wall-clock time of its last accepted cancel.
         */
        private final Map lastCancelTimes = new ConcurrentHashMap();
        private final long minCancelIntervalMs = 700L;

        private CancelGuard() {}

        /**
         * Forgetting the entry lets the next cancel for that id through at once.
         */
        synchronized void removeCancelRecord(String taskId) {
            if (TextUtils.isEmpty(taskId)) {
                return;
            }
            lastCancelTimes.remove(taskId);
        }

        /**
         * Example: a cancel at 1000 ms is accepted and stored. One at 1500 ms is 500 ms later, so
         * it is refused and the stored time stays 1000. One at 1800 ms is 800 ms after 1000, so it
         * is accepted. Empty or null ids are always refused.
         */
        synchronized boolean allowCancel(String taskId) {
            if (TextUtils.isEmpty(taskId)) {
                return false;
            }
            long now = System.currentTimeMillis();
            Long lastCancelTime = (Long) lastCancelTimes.get(taskId);
            if (lastCancelTime != null && now - lastCancelTime < 700L) {
                MiShareLogger.debug("MiShareService", "task " + taskId + " cancel so fast, ingnore");
                return false;
            }
            lastCancelTimes.put(taskId, now);
            return true;
        }
    }

    private class PermissionReceiver extends BroadcastReceiver {

        private void registerPermissionActions() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miui.mishare.action.GRANT_PERMISSION");
            filter.addAction("com.miui.mishare.action.DENY_PERMISSION");
            filter.addAction("com.miui.mishare.action.CTA_AGREED");
            filter.addAction("com.miui.mishare.action.VISIBILITY_CHANGED");
            filter.addAction("com.miui.mishare.action.change_switch_status");
            SdkCompatUtils.registerReceiver(MiShareService.this, permissionReceiver, filter, null, null, 4);
        }

        private void unregisterPermissionActions() {
            unregisterReceiver(permissionReceiver);
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            MiShareLogger.debug("MiShareService", "onInternalReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
            if ("com.miui.mishare.action.GRANT_PERMISSION".equals(action)) {
                MiSharePrefs.setSecurityAgreed(context);
                PermissionHelper.onPermissionGranted(context);
                // Unless all switches were granted or same-account status is already set, the
                // switch moves to 1.
                if (!intent.getBooleanExtra("switch_all", false) && !SwitchStateHelper.isSameAccountStatus()) {
                    MiShareLogger.debug("MiShareService", "not switch all permission grant");
                    SwitchStateHelper.changeSwitchStatus(1);
                }
                // Grants that come from a task do not notify the prepare helper.
                if (prepareManager != null && !intent.getBooleanExtra("is_from_task", false)) {
                    prepareManager.onPermissionChanged(true);
                }
                // With listeners present and the union controller in state 0 or 1, the state is
                // broadcast again, so adjustState can report 3 now that permission is granted.
                if (stateListeners.getRegisteredCallbackCount() > 0) {
                    int state = unionController.getState();
                    if (state == 0 || state == 1) {
                        MiShareLogger.info("MiShareService", "auto enable state");
                        updateState(state, state);
                    }
                }
            } else if ("com.miui.mishare.action.DENY_PERMISSION".equals(action)) {
                // A denial clears advertAll and tells the prepare helper that permission is gone.
                advertAllActive = false;
                if (prepareManager != null) {
                    prepareManager.onPermissionChanged(false);
                }
            } else if ("com.miui.mishare.action.CTA_AGREED".equals(action)) {
                SettingsUtils.checkDeviceProvisionFromService(MiShareService.this);
            } else if ("com.miui.mishare.action.VISIBILITY_CHANGED".equals(action)) {
                boolean visibility = intent.getBooleanExtra("visibility", false);
                MiShareLogger.debug("MiShareService", "action_visibility: " + visibility);
                GlobalStatusManager.getInstance().setDeviceListViewShowing(visibility);
            } else if ("com.miui.mishare.action.change_switch_status".equals(action)) {
                // -1 when the extra is missing, a value that applySwitchState ignores.
                int switchState = intent.getIntExtra("mishare_switch_state", -1);
                MiShareLogger.debug("MiShareService", "broadcast change switch state: " + switchState);
                applySwitchState(switchState);
            }
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {

        private void registerWifiActions() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("com.miui.mishare.action.REFUSE_TASK");
            filter.addAction("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE");
            filter.addAction("com.miui.mishare.action.RECEIVE_TASK");
            filter.addAction("com.miui.mishare.action.NOTIFICATION_RETRY");
            SdkCompatUtils.registerReceiver(MiShareService.this, wifiReceiver, filter, null, null, 4);
        }

        private void unregisterWifiReceiver() {
            // Unregisters this instance, which is the same object registered as wifiReceiver.
            unregisterReceiver(this);
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            MiShareLogger.debug("MiShareService", "onReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
            // WIFI_STATE_CHANGED is a sticky broadcast, so registering delivers the current state
            // at once. That first delivery is skipped, so only real changes act, and it also skips
            // any other action arriving as an initial sticky broadcast.
            if (isInitialStickyBroadcast()) {
                MiShareLogger.debug("MiShareService", "ignore sticky");
                return;
            }
            if (intent != null && "android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                // The default 0 equals WIFI_STATE_DISABLING, so a missing extra falls into neither
                // branch, just like the enabling, disabling and unknown states.
                int wifiState = intent.getIntExtra("wifi_state", 0);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    stopAdvertAll("Wifi");
                    if (prepareManager != null) {
                        prepareManager.onWifiChanged(false);
                    }
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    // Wi-Fi on switches the union controller's advertise mode, lets the disable
                    // manager re-enable the modules, and tells the prepare helper that Wi-Fi is
                    // back.
                    unionController.setAdvertiseMode(true);
                    ShareDisableManager.getInstance().checkShouldEnable();
                    if (prepareManager != null) {
                        prepareManager.onWifiChanged(true);
                    }
                }
            } else if ("com.miui.mishare.action.REFUSE_TASK".equals(action)) {
                handleRefuseTask(intent);
            } else if ("com.miui.mishare.action.RECEIVE_TASK".equals(action)) {
                handleReceiveTask(intent);
            } else if ("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE".equals(action)) {
                handleProgressDelete(intent);
            } else if ("com.miui.mishare.action.NOTIFICATION_RETRY".equals(action)) {
                handleTaskRetry(intent);
            }
        }
    }

    private class ScreenStateHandler implements GlobalEnvMonitor.ScreenStateListener {

        @Override
        public void onScreenStateChanged(boolean isScreenOn) {
            MiShareLogger.debug("MiShareService", "onScreenStateChanged: " + isScreenOn);
            unionController.onScreenStateChanged(isScreenOn);
            lyraController.onScreenStateChanged(isScreenOn);
            // Only screen-on pauses the auto-closer. Screen-off is just forwarded to both
            // controllers.
            if (isScreenOn) {
                idleMonitor.onPause();
            }
        }
    }

    private class RestartReceiver extends BroadcastReceiver {

        private void registerRestartAction() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miui.mishare.action.RESTART_MISHARE");
            // Registered through LocalBroadcastHelper rather than on the context, unlike the other
            // receivers.
            LocalBroadcastHelper.getInstance(MiShareService.this).registerReceiver(this, filter);
        }

        private void unregisterRestartAction() {
            LocalBroadcastHelper.getInstance(MiShareService.this).unregisterReceiver(this);
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            MiShareLogger.debug("MiShareService", "onReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
            if ("com.miui.mishare.action.RESTART_MISHARE".equals(action)) {
                stopAdvertAll("restart");
            }
        }
    }
}
