/*
 * Binder entry point for clients of the share service, working on the service's fields directly.
 * Most calls first enforce the share permission and checkNotDestroyed. They then either act on the
 * binder thread (task lookups, listener registration, send) or post to the service's main-thread
 * handler (discovery, screen casting). A discover request registers its callback with the device
 * list, stores the caller's source and start time, then posts startDiscover, which starts prepare
 * for receive with a DiscoverStateCallback. Task calls look the task up in TaskManager by id and
 * pass it to the Lyra or union controller.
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

import app.mishare.util.DrariRoCastHelper;
import app.fold.FoldableUtil;
import stats.StatTracker;
import app.lyra.OneHopShareManager;
import app.task.PrepareHelper;
import app.task.ShareTaskState;
import app.task.TaskManager;
import app.util2.MiShareLogger;

import java.util.List;

class MiShareServiceStub extends IMiShareService.Stub {

    final MiShareService service;

    MiShareServiceStub(MiShareService service) {
        this.service = service;
    }

    private void closeScreenThrowInternal() {
        // Does nothing until a registered screen-throw listener has created the helper.
        if (service.screenThrowController != null) {
            service.screenThrowController.stopConnecting();
        }
    }

    private void openScreenThrowInternal() {
        if (service.screenThrowController != null) {
            // Casting is refused with a toast while either share channel is connected.
            if (service.isBusy()) {
                Toast.makeText(service, R.string.can_not_transfer_when_screening, Toast.LENGTH_SHORT).show();
            } else {
                service.screenThrowController.startWithUi();
            }
        }
    }

    private void registerScreenThrow(IScreenThrowListener listener) {
        // Creates the helper only once. While one exists, a listener passed by a later call is not
        // attached.
        if (service.screenThrowController == null) {
            service.screenThrowController = new DrariRoCastHelper(service);
            service.screenThrowController.setScreenThrowListener(listener);
        }
    }

    private static void sendPreviewFilesInternal(List uris) {
        OneHopInteraction.getInstance().sendPreviewFiles(uris);
    }

    private void startDiscover(String source) {
        // Checked again when the posted work runs, since the service may have been destroyed after
        // the binder call was accepted.
        if (service.prepareManager == null || service.destroyed) {
            MiShareLogger.error("MiShareService", "no prepare or destroyed when start discover");
            return;
        }
        // A new callback for each request, so its not-ready report and its start statistics use
        // this caller's source.
        PrepareHelper.StateListener listener = new DiscoverStateCallback(this, source);
        service.prepareManager.startPrepareForReceive(listener);
    }

    private void stopDiscoverInternal(IMiShareDiscoverCallback callback) {
        service.handleStopDiscover(callback);
    }

    private void unregisterScreenThrow() {
        if (service.screenThrowController != null) {
            // Released and nulled, so the next registerScreenThrowListener builds a fresh helper.
            service.screenThrowController.releaseClient();
            service.screenThrowController = null;
        }
    }

    private void sendTaskFrom(IMiShareDiscoverCallback callback, String source, Bundle extras) {
        MiShareLogger.debug("MiShareService", "sendTaskFrom: " + source);
        // A failed registration starts nothing and leaves the stored source and start time
        // unchanged.
        if (!service.discoverManager.registerDiscoverCallback(callback, extras)) {
            MiShareLogger.error("MiShareService", "CallingUid:" + Binder.getCallingUid() + " start discover failed");
            return;
        }
        // Stored before posting, so DiscoverStateCallback and later sends read this request's
        // source.
        service.discoverSource = source;
        service.postToHandler(() -> startDiscover(source));
        // Starts the timer that elapsedSinceStart reads when a send is recorded.
        service.markStartTime();
    }

    public void cancel(MiShareTask msTask) throws RemoteException {
        MiShareLogger.debug("MiShareService", "cancel task, " + msTask.taskId);
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "cancel");
        service.checkNotDestroyed();
        ShareTaskState taskState = TaskManager.getInstance().findTask(msTask.taskId);
        // Unknown ids are only logged. A known task goes to whichever controller handles it.
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "cancel task not found: " + msTask.taskId);
        } else if (taskState.isHandledByLyra()) {
            service.lyraController.cancel(taskState);
        } else {
            service.unionController.cancel(taskState);
        }
    }

    public void closeScreenThrow() throws RemoteException {
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "closeScreenThrow");
        service.checkNotDestroyed();
        service.postToHandler(() -> closeScreenThrowInternal());
    }

    public void disable() {
        MiShareLogger.debug("MiShareService", "disable");
        service.notifyEvent("disable");
    }

    public void discover(IMiShareDiscoverCallback callback) throws RemoteException {
        MiShareLogger.debug("MiShareService", "[SCAN]discover");
        // Same as discoverWithIntent with no intent: the style flag stays unset and the caller's
        // own source is used.
        discoverWithIntent(callback, null);
    }

    public void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException {
        MiShareLogger.debug("MiShareService", "[SCAN]discoverWithIntent");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "discoverWithIntent");
        service.checkNotDestroyed();
        Bundle extras = new Bundle();
        MiShareLogger.debug("MiShareService", "[SCAN]pkg:" + service.getPackageManager().getNameForUid(Binder.getCallingUid()) + " callingUid:" + Binder.getCallingUid());
        // The source comes from the caller. When the package extra is com.miui.home, the
        // scan_only_xiaomi_device flag is set and a fixed source label replaces it.
        String source = MiShareUtils.getCallerSource();
        if (intent != null) {
            boolean supportAppleStyle = intent.getBooleanExtra("UI_MISHARE_SUPPORT_APPLE_STYLE", false);
            MiShareLogger.debug("MiShareService", "discoverWithIntent: uiSupportAppleStyle = " + supportAppleStyle);
            extras.putBoolean("UI_MISHARE_SUPPORT_APPLE_STYLE", supportAppleStyle);
            if ("com.miui.home".equals(intent.getStringExtra("android.intent.extra.PACKAGE_NAME"))) {
                extras.putBoolean("scan_only_xiaomi_device", true);
                // The "Xiaomi devices only" hint is shown to the launcher at most three times.
                int prompted = MiSharePrefs.getInt(service, "com.miui.home");
                if (prompted < 3) {
                    ToastUtil.showToastById(service, R.string.scanning_only_xiaomi_device, 0);
                    MiSharePrefs.putInt(service, "com.miui.home", prompted + 1);
                }
                source = "应用分享";
            }
        } else {
            MiShareLogger.debug("MiShareService", "discoverWithIntent: uiSupportAppleStyle = false");
        }
        sendTaskFrom(callback, source, extras);
    }

    public void enable() {
        MiShareLogger.debug("MiShareService", "enable");
        service.notifyEvent("enable");
    }

    public int getState() throws RemoteException {
        MiShareLogger.debug("MiShareService", "getState");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getState");
        service.checkNotDestroyed();
        // Returns the union controller's state lifted by adjustState. For example, 1 with
        // everything ready is returned as 3.
        return service.adjustState(service.unionController.getState());
    }

    public void getThumbnail(MiShareTask msTask, IThumbnailCallback callback) throws RemoteException {
        MiShareLogger.debug("MiShareService", "getThumbnail() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getThumbnail");
        service.checkNotDestroyed();
        ShareTaskState taskState = TaskManager.getInstance().findTask(msTask.taskId);
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "getThumbnail task not found: " + msTask.taskId);
            // The callback still receives null, so the caller gets an answer when the task is
            // gone.
            if (callback != null) {
                callback.onThumbnail(null);
            }
            return;
        }
        service.notifyTaskEvent("getThumbnail", taskState);
        service.unionController.requestThumbnail(taskState, callback);
    }

    public void notifyCancelSend() {
        OneHopInteraction.getInstance().cancelTaskByDefault();
    }

    public void openScreenThrow() throws RemoteException {
        MiShareLogger.debug("MiShareService", "openScreenThrow() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "openScreenThrow");
        service.checkNotDestroyed();
        service.postToHandler(() -> openScreenThrowInternal());
    }

    public void receive(MiShareTask msTask) throws RemoteException {
        MiShareLogger.debug("MiShareService", "receive() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "receive");
        service.checkNotDestroyed();
        ShareTaskState taskState = TaskManager.getInstance().findTask(msTask.taskId);
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "receive task not found: " + msTask.taskId);
            return;
        }
        service.notifyTaskEvent("receive", taskState);
        // Same step as accepting from the notification: the union controller queues the file.
        service.unionController.queueFile(taskState);
        StatTracker.trackReceive();
    }

    public void refuse(MiShareTask msTask) throws RemoteException {
        MiShareLogger.debug("MiShareService", "refuse() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "refuse");
        service.checkNotDestroyed();
        ShareTaskState taskState = TaskManager.getInstance().findTask(msTask.taskId);
        if (taskState == null) {
            MiShareLogger.warn("MiShareService", "refuse task not found: " + msTask.taskId);
            return;
        }
        service.notifyTaskEvent("refuse", taskState);
        // Refusal is passed to the union controller's resumeTask, the same call the notification
        // refuse path makes.
        service.unionController.resumeTask(taskState);
        StatTracker.trackRefuse();
    }

    public void registerOneHopSendCallback(IOneHopSendCallback callback) {
        String pkgName = service.getPackageManager().getNameForUid(Binder.getCallingUid());
        MiShareLogger.debug("MiShareService", "source package: " + pkgName + " callingUid:" + Binder.getCallingUid());
        // Calls whose UID resolves to com.miui.mishare.connectivity are turned away. Otherwise a
        // callback is registered only when it is non-null, one-hop is enabled and the fold state
        // allows it.
        if ("com.miui.mishare.connectivity".equals(pkgName)) {
            MiShareLogger.info("MiShareService", "is registered by global mishare device list view, not allowed register one hop!");
        } else if (callback != null && OneHopShareManager.isOneHopEnabled(service) && FoldableUtil.isOneHopAllowed(service)) {
            OneHopInteraction.getInstance().registerSendCallback(callback);
        } else {
            MiShareLogger.info("MiShareService", "OneHop is disabled");
        }
    }

    public void registerScreenThrowListener(IScreenThrowListener listener) throws RemoteException {
        MiShareLogger.debug("MiShareService", "registerScreenThrowListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerScreenThrowListener");
        service.checkNotDestroyed();
        service.postToHandler(() -> registerScreenThrow(listener));
    }

    public void registerStateListener(IMiShareStateListener listener) throws RemoteException {
        MiShareLogger.debug("MiShareService", "registerStateListener");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerStateListener");
        service.checkNotDestroyed();
        // Holds the same lock as updateState's broadcast, so registration cannot interleave with a
        // broadcast in progress.
        synchronized (service.stateListeners) {
            service.stateListeners.register(listener);
        }
    }

    public void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
        MiShareLogger.debug("MiShareService", "registerTaskStateListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerTaskStateListener");
        service.checkNotDestroyed();
        synchronized (service.taskStateListeners) {
            service.taskStateListeners.register(listener);
        }
    }

    public void send(MiShareTask msTask) throws RemoteException {
        MiShareLogger.debug("MiShareService", "send");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "send");
        service.checkNotDestroyed();
        // Routed through startSendService, so the task is created and started later in
        // onStartCommand rather than on this binder thread.
        service.startSendService(msTask);
    }

    public void sendPreviewFiles(List uris) {
        // Preview files are handed to OneHopInteraction on the main thread.
        service.postToHandler(() -> sendPreviewFilesInternal(uris));
    }

    public void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException {
        MiShareLogger.debug("MiShareService", "[SCAN]stopDiscover");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "stopDiscover");
        service.checkNotDestroyed();
        // Posted, so handleStopDiscover runs on the main thread like the stops from the device
        // list.
        service.postToHandler(() -> stopDiscoverInternal(callback));
    }

    public void unregisterOneHopSendCallback(IOneHopSendCallback callback) {
        // Unregisters only while tap share is enabled; otherwise the call does nothing.
        if (OneHopInteraction.getInstance().isTapShareEnabled()) {
            OneHopInteraction.getInstance().unregisterSendCallback(callback);
        }
    }

    public void unregisterScreenThrowListener() throws RemoteException {
        MiShareLogger.debug("MiShareService", "unregisterScreenThrowListener() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterScreenThrowListener");
        service.checkNotDestroyed();
        service.postToHandler(() -> unregisterScreenThrow());
    }

    public void unregisterStateListener(IMiShareStateListener listener) throws RemoteException {
        MiShareLogger.debug("MiShareService", "unregisterStateListener");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterStateListener");
        service.checkNotDestroyed();
        synchronized (service.stateListeners) {
            service.stateListeners.unregister(listener);
        }
    }

    public void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
        MiShareLogger.debug("MiShareService", "unregisterTaskStateListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterTaskStateListener");
        service.checkNotDestroyed();
        // Holds the same lock as the task-state broadcast in handleTaskRetry.
        synchronized (service.taskStateListeners) {
            service.taskStateListeners.unregister(listener);
        }
    }
}
