/*
 * Implements the remote share service interface by forwarding each call to the owning service
 * object. Most public methods first require the share permission and a live service, then either
 * act on a task looked up by id in the task manager or post work to the service handler. Discovery
 * runs in a fixed order. discoverWithIntent builds the arguments and a source label, sendTaskFrom
 * registers the callback and stores the source, and the posted startDiscoverInternal starts
 * preparation with a DiscoverStateListener. The screen-cast methods create, use and clear the
 * service's screenThrowController only from posted tasks.
 */
package com.miui.mishare.connectivity;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.IOneHopSendCallback;
import com.miui.mishare.IScreenThrowListener;
import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.MiShareTask;

import app.task.ShareTaskState;
import app.task.TaskManager;

import app.fold.FoldableUtil;
import info.StatsTracker;

import java.util.List;

import app.lyra.OneHopShareManager;

import app.mishare.util.DrariRoCastHelper;

import app.util2.MiShareLogger;

class ServiceBinder extends IMiShareService.Stub {
    /**
     * Owning service. Every method reads its controllers, managers and flags, and the binder keeps
     * no state of its own.
     */
    final MiShareService service;

    ServiceBinder(MiShareService service) {
        this.service = service;
    }

    /**
     * Tasks flagged as handled by lyra are cancelled on the lyra controller and all others on the
     * union controller. An unknown id is only logged. The id is logged before the permission check
     * runs.
     */
    @Override
    public void cancel(MiShareTask msTask) throws RemoteException {
        MiShareLogger.info("MiShareService", "cancel task, " + msTask.taskId);
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "cancel");
        service.checkNotDestroyed();
        ShareTaskState task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            MiShareLogger.error("MiShareService", "cancel task not found: " + msTask.taskId);
            return;
        }
        if (task.isHandledByLyra()) {
            service.lyraController.cancel(task);
        } else {
            service.unionController.cancel(task);
        }
    }

    @Override
    public void closeScreenThrow() throws RemoteException {
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "closeScreenThrow");
        service.checkNotDestroyed();
        // Posted to the same handler that creates and clears screenThrowController, so the null
        // check and the stop call see a consistent field.
        service.postToHandler(this::closeScreenThrowInternal);
    }

    private void closeScreenThrowInternal() {
        if (service.screenThrowController != null) {
            service.screenThrowController.stopConnecting();
        }
    }

    @Override
    public void disable() {
        MiShareLogger.info("MiShareService", "disable");
        // Unlike most methods here, enable and disable skip the permission and destroyed checks
        // and only forward a named event to the service.
        service.notifyEvent("disable");
    }

    @Override
    public void discover(IMiShareDiscoverCallback callback) throws RemoteException {
        MiShareLogger.info("MiShareService", "[SCAN]discover");
        // Equivalent to discoverWithIntent with a null intent: the caller-derived source and an
        // args bundle without the style flag.
        discoverWithIntent(callback, null);
    }

    @Override
    public void enable() {
        MiShareLogger.info("MiShareService", "enable");
        service.notifyEvent("enable");
    }

    /**
     * Runs on the handler after sendTaskFrom has stored the source. It re-checks prepareManager
     * and destroyed because they are read when the posted task runs, not when it was posted. The
     * listener keeps this source for its statistics even if service.discoverSource is later
     * overwritten.
     */
    private void startDiscoverInternal(String discoverSource) {
        if (service.prepareManager == null || service.destroyed) {
            MiShareLogger.warn("MiShareService", "no prepare or destroyed when start discover");
        } else {
            service.prepareManager.startPrepareForSend(new DiscoverStateListener(ServiceBinder.this, discoverSource));
        }
    }

    /**
     * Runs on the handler; the service handles removing this callback and any effect on the
     * running scan.
     */
    private void stopDiscoverOnThread(IMiShareDiscoverCallback callback) {
        service.handleStopDiscover(callback);
    }

    @Override
    public int getState() throws RemoteException {
        MiShareLogger.info("MiShareService", "getState");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getState");
        service.checkNotDestroyed();
        // The union controller's raw state is passed through adjustState before it is returned to
        // the caller.
        return service.adjustState(service.unionController.getState());
    }

    @Override
    public void getThumbnail(MiShareTask msTask, IThumbnailCallback callback) throws RemoteException {
        MiShareLogger.info("MiShareService", "getThumbnail() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getThumbnail");
        service.checkNotDestroyed();
        ShareTaskState task = TaskManager.getInstance().findTask(msTask.taskId);
        // A missing task still answers a non-null callback with a null thumbnail, so the caller
        // gets a reply either way.
        if (task == null) {
            MiShareLogger.error("MiShareService", "getThumbnail task not found: " + msTask.taskId);
            if (callback != null) {
                callback.onThumbnail(null);
            }
            return;
        }
        // As in receive and refuse, the task event is announced to the service before the
        // controller is asked to act.
        service.notifyTaskEvent("getThumbnail", task);
        service.unionController.requestThumbnail(task, callback);
    }

    @Override
    public void openScreenThrow() throws RemoteException {
        MiShareLogger.info("MiShareService", "openScreenThrow() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "openScreenThrow");
        service.checkNotDestroyed();
        service.postToHandler(this::openScreenThrowInternal);
    }

    private void openScreenThrowInternal() {
        if (service.screenThrowController != null) {
            // While the service is busy, the cast UI is not started and a short toast is shown
            // instead. With no controller registered, nothing happens.
            if (service.isBusy()) {
                Toast.makeText(service, R.string.can_not_transfer_when_screening, Toast.LENGTH_SHORT).show();
            } else {
                service.screenThrowController.startWithUi();
            }
        }
    }

    @Override
    public void receive(MiShareTask msTask) throws RemoteException {
        MiShareLogger.info("MiShareService", "receive() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "receive");
        service.checkNotDestroyed();
        ShareTaskState task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            MiShareLogger.error("MiShareService", "receive task not found: " + msTask.taskId);
            return;
        }
        // Accepting an incoming task announces the event, queues its file on the union controller,
        // then records a receive statistic.
        service.notifyTaskEvent("receive", task);
        service.unionController.queueFile(task);
        StatsTracker.trackReceive();
    }

    @Override
    public void refuse(MiShareTask msTask) throws RemoteException {
        MiShareLogger.info("MiShareService", "refuse() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "refuse");
        service.checkNotDestroyed();
        ShareTaskState task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            MiShareLogger.error("MiShareService", "refuse task not found: " + msTask.taskId);
            return;
        }
        // A refusal announces the event and calls resumeTask on the union controller, then records
        // a refuse statistic.
        service.notifyTaskEvent("refuse", task);
        service.unionController.resumeTask(task);
        StatsTracker.trackRefuse();
    }

    @Override
    public void registerStateListener(IMiShareStateListener listener) throws RemoteException {
        MiShareLogger.info("MiShareService", "registerStateListener");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerStateListener");
        service.checkNotDestroyed();
        // Register and unregister both lock the listener list object itself, so concurrent binder
        // threads do not change it at the same time.
        synchronized (service.stateListeners) {
            service.stateListeners.register(listener);
        }
    }

    @Override
    public void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
        MiShareLogger.info("MiShareService", "registerTaskStateListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerTaskStateListener");
        service.checkNotDestroyed();
        synchronized (service.taskStateListeners) {
            service.taskStateListeners.register(listener);
        }
    }

    @Override
    public void send(MiShareTask msTask) throws RemoteException {
        MiShareLogger.info("MiShareService", "send");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "send");
        service.checkNotDestroyed();
        // The whole task goes to startSendService; unlike cancel or receive, no task lookup
        // happens here.
        service.startSendService(msTask);
    }

    @Override
    public void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException {
        MiShareLogger.info("MiShareService", "[SCAN]stopDiscover");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "stopDiscover");
        service.checkNotDestroyed();
        // Stopping is posted to the same handler that runs startDiscoverInternal, rather than done
        // on the binder thread.
        service.postToHandler(() -> {
            ServiceBinder.this.stopDiscoverOnThread(callback);
        });
    }

    @Override
    public void unregisterStateListener(IMiShareStateListener listener) throws RemoteException {
        MiShareLogger.info("MiShareService", "unregisterStateListener");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterStateListener");
        service.checkNotDestroyed();
        synchronized (service.stateListeners) {
            service.stateListeners.unregister(listener);
        }
    }

    @Override
    public void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
        MiShareLogger.info("MiShareService", "unregisterTaskStateListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterTaskStateListener");
        service.checkNotDestroyed();
        synchronized (service.taskStateListeners) {
            service.taskStateListeners.unregister(listener);
        }
    }

    @Override
    public void registerScreenThrowListener(IScreenThrowListener listener) throws RemoteException {
        MiShareLogger.info("MiShareService", "registerScreenThrowListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerScreenThrowListener");
        service.checkNotDestroyed();
        service.postToHandler(() -> registerScreenThrowInternal(listener));
    }

    /**
     * A controller is created only when none exists. A second registration while one exists is
     * ignored, and its listener is not attached.
     */
    private void registerScreenThrowInternal(IScreenThrowListener listener) {
        if (service.screenThrowController == null) {
            service.screenThrowController = new DrariRoCastHelper(service);
            service.screenThrowController.setScreenThrowListener(listener);
        }
    }

    @Override
    public void unregisterScreenThrowListener() throws RemoteException {
        MiShareLogger.info("MiShareService", "unregisterScreenThrowListener() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterScreenThrowListener");
        service.checkNotDestroyed();
        service.postToHandler(this::unregisterScreenThrowInternal);
    }

    private void unregisterScreenThrowInternal() {
        // The client is released before the field is cleared, so later open and close calls find
        // null and do nothing until a listener registers again.
        if (service.screenThrowController != null) {
            service.screenThrowController.releaseClient();
            service.screenThrowController = null;
        }
    }

    @Override
    public void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException {
        MiShareLogger.info("MiShareService", "[SCAN]discoverWithIntent");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "discoverWithIntent");
        service.checkNotDestroyed();
        // The args bundle stays empty when the intent is null. Otherwise it carries the style flag
        // read from the intent, which defaults to false.
        Bundle args = new Bundle();
        MiShareLogger.info("MiShareService", "[SCAN]pkg:" + service.getPackageManager().getNameForUid(Binder.getCallingUid()) + " callingUid:" + Binder.getCallingUid());
        // The default source label comes from the caller. The fixed label set below replaces it
        // only for the matched package.
        String discoverSource = MiShareUtils.getCallerSource();
        if (intent != null) {
            boolean uiSupportAppleStyle = intent.getBooleanExtra("UI_MISHARE_SUPPORT_APPLE_STYLE", false);
            MiShareLogger.info("MiShareService", "discoverWithIntent: uiSupportAppleStyle = " + uiSupportAppleStyle);
            args.putBoolean("UI_MISHARE_SUPPORT_APPLE_STYLE", uiSupportAppleStyle);
            String callingPackage = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
            // When the intent's package extra equals this fixed package, the scan-restriction flag
            // is added to args and the source label is replaced.
            if ("com.miui.home".equals(callingPackage)) {
                args.putBoolean("scan_only_xiaomi_device", true);
                int maxShow = 3;
                // The hint toast appears at most three times per stored counter. For example, a
                // stored value of 2 shows the toast and stores 3, and from then on no toast
                // appears.
                int showTimes = MiSharePrefs.getInt(service, "com.miui.home");
                if (showTimes < maxShow) {
                    ToastUtil.showToastById(service, R.string.scanning_only_xiaomi_device, Toast.LENGTH_SHORT);
                    MiSharePrefs.putInt(service, "com.miui.home", showTimes + 1);
                }
                discoverSource = "应用分享";
            }
        } else {
            MiShareLogger.info("MiShareService", "discoverWithIntent: uiSupportAppleStyle = false");
        }
        sendTaskFrom(callback, discoverSource, args);
    }

    @Override
    public void registerOneHopSendCallback(IOneHopSendCallback callback) {
        // The caller's package is resolved from the binding uid. Calls from the package named here
        // are rejected before any other check.
        String callingPackage = service.getPackageManager().getNameForUid(Binder.getCallingUid());
        MiShareLogger.info("MiShareService", "source package: " + callingPackage + " callingUid:" + Binder.getCallingUid());
        if ("com.miui.mishare.connectivity".equals(callingPackage)) {
            MiShareLogger.debug("MiShareService", "is registered by global mishare device list view, not allowed register one hop!");
            return;
        }
        // The callback is registered only when all four checks pass: a non-null callback, device
        // support, the FoldableUtil allowance and the enabled setting. Otherwise the call only
        // writes a debug log.
        if (callback != null &&
                OneHopShareManager.isOneHopSupported() &&
                FoldableUtil.isOneHopAllowed(service) &&
                OneHopShareManager.isOneHopEnabled(service)) {
            OneHopInteraction.getInstance().registerSendCallback(callback);
        } else {
            MiShareLogger.debug("MiShareService", "OneHop is disabled");
        }
    }

    @Override
    public void unregisterOneHopSendCallback(IOneHopSendCallback callback) {
        // Unregistering happens only while tap share reports enabled. Otherwise the callback stays
        // registered with OneHopInteraction.
        if (OneHopInteraction.getInstance().isTapShareEnabled()) {
            OneHopInteraction.getInstance().unregisterSendCallback(callback);
        }
    }

    /**
     * Registration must succeed first. On failure, the source, the posted start work and the start
     * time all stay untouched. On success, the source is stored on the service, where
     * DiscoverStateListener's state-1 branch reads it for both controllers. That single field is
     * overwritten by each successful request. startDiscoverInternal is then posted, and the start
     * time is marked after posting.
     */
    private void sendTaskFrom(IMiShareDiscoverCallback callback, String discoverSource, Bundle args) {
        MiShareLogger.info("MiShareService", "sendTaskFrom: " + discoverSource);
        boolean success = service.discoverManager.registerDiscoverCallback(callback, args);
        if (!success) {
            MiShareLogger.warn("MiShareService", "CallingUid:" + Binder.getCallingUid() + " start discover failed");
            return;
        }
        service.discoverSource = discoverSource;
        service.postToHandler(() -> {
            ServiceBinder.this.startDiscoverInternal(discoverSource);
        });
        service.markStartTime();
    }

    @Override
    public void sendPreviewFiles(List list) {
        // Posted to the handler. The helper can be static because it uses only the
        // OneHopInteraction singleton.
        service.postToHandler(() -> {
            sendPreviewFilesInternal(list);
        });
    }

    private static void sendPreviewFilesInternal(List list) {
        OneHopInteraction.getInstance().sendPreviewFiles(list);
    }

    @Override
    public void notifyCancelSend() {
        // Runs directly on the binder thread, with no posting and no permission check.
        OneHopInteraction.getInstance().cancelTaskByDefault();
    }
}
