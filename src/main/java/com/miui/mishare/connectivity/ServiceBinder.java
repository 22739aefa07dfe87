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

import core.ShareTask;
import core.TaskManager;

import info.DeviceConfig;
import info.StatsTracker;

import java.util.List;

import lyra.FeatureUtils;

import screen.ScreenThrowController;

import util.Logger;

class ServiceBinder extends IMiShareService.Stub {
    final MiShareService service;

    ServiceBinder(MiShareService service) {
        this.service = service;
    }

    @Override
    public void cancel(MiShareTask msTask) throws RemoteException {
        Logger.info("MiShareService", "cancel task, " + msTask.taskId);
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "cancel");
        service.checkNotDestroyed();
        ShareTask task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            Logger.error("MiShareService", "cancel task not found: " + msTask.taskId);
            return;
        }
        if (task.isLyra()) {
            service.lyraShare.cancel(task);
        } else {
            service.melbeZo.cancel(task);
        }
    }

    @Override
    public void closeScreenThrow() throws RemoteException {
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "closeScreenThrow");
        service.checkNotDestroyed();
        service.postToHandler(this::closeScreenThrowInternal);
    }

    private void closeScreenThrowInternal() {
        if (service.screenThrow != null) {
            service.screenThrow.close();
        }
    }

    @Override
    public void disable() {
        Logger.info("MiShareService", "disable");
        service.onSwitchAction("disable");
    }

    @Override
    public void discover(IMiShareDiscoverCallback callback) throws RemoteException {
        Logger.info("MiShareService", "[SCAN]discover");
        discoverWithIntent(callback, null);
    }

    @Override
    public void enable() {
        Logger.info("MiShareService", "enable");
        service.onSwitchAction("enable");
    }

    private void startDiscoverInternal(String discoverSource) {
        if (service.prepareManager == null || service.destroyed) {
            Logger.warn("MiShareService", "no prepare or destroyed when start discover");
        } else {
            service.prepareManager.prepareDiscover(new DiscoverStateListener(ServiceBinder.this, discoverSource));
        }
    }

    private void stopDiscoverOnThread(IMiShareDiscoverCallback callback) {
        service.handleStopDiscover(callback);
    }

    @Override
    public int getState() throws RemoteException {
        Logger.info("MiShareService", "getState");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getState");
        service.checkNotDestroyed();
        return service.resolveState(service.melbeZo.getState());
    }

    @Override
    public void getThumbnail(MiShareTask msTask, IThumbnailCallback callback) throws RemoteException {
        Logger.info("MiShareService", "getThumbnail() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getThumbnail");
        service.checkNotDestroyed();
        ShareTask task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            Logger.error("MiShareService", "getThumbnail task not found: " + msTask.taskId);
            if (callback != null) {
                callback.onThumbnail(null);
            }
            return;
        }
        service.onTaskEvent("getThumbnail", task);
        service.melbeZo.getThumbnail(task, callback);
    }

    @Override
    public void openScreenThrow() throws RemoteException {
        Logger.info("MiShareService", "openScreenThrow() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "openScreenThrow");
        service.checkNotDestroyed();
        service.postToHandler(this::openScreenThrowInternal);
    }

    private void openScreenThrowInternal() {
        if (service.screenThrow != null) {
            if (service.isConnected()) {
                Toast.makeText(service, R.string.can_not_transfer_when_screening, Toast.LENGTH_SHORT).show();
            } else {
                service.screenThrow.open();
            }
        }
    }

    @Override
    public void receive(MiShareTask msTask) throws RemoteException {
        Logger.info("MiShareService", "receive() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "receive");
        service.checkNotDestroyed();
        ShareTask task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            Logger.error("MiShareService", "receive task not found: " + msTask.taskId);
            return;
        }
        service.onTaskEvent("receive", task);
        service.melbeZo.receive(task);
        StatsTracker.trackReceive();
    }

    @Override
    public void refuse(MiShareTask msTask) throws RemoteException {
        Logger.info("MiShareService", "refuse() called with: msTask = [" + msTask.taskId + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "refuse");
        service.checkNotDestroyed();
        ShareTask task = TaskManager.getInstance().findTask(msTask.taskId);
        if (task == null) {
            Logger.error("MiShareService", "refuse task not found: " + msTask.taskId);
            return;
        }
        service.onTaskEvent("refuse", task);
        service.melbeZo.refuse(task);
        StatsTracker.trackRefuse();
    }

    @Override
    public void registerStateListener(IMiShareStateListener listener) throws RemoteException {
        Logger.info("MiShareService", "registerStateListener");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerStateListener");
        service.checkNotDestroyed();
        synchronized (service.stateListeners) {
            service.stateListeners.register(listener);
        }
    }

    @Override
    public void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
        Logger.info("MiShareService", "registerTaskStateListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerTaskStateListener");
        service.checkNotDestroyed();
        synchronized (service.taskListeners) {
            service.taskListeners.register(listener);
        }
    }

    @Override
    public void send(MiShareTask msTask) throws RemoteException {
        Logger.info("MiShareService", "send");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "send");
        service.checkNotDestroyed();
        service.startSendService(msTask);
    }

    @Override
    public void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException {
        Logger.info("MiShareService", "[SCAN]stopDiscover");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "stopDiscover");
        service.checkNotDestroyed();
        service.postToHandler(() -> {
            ServiceBinder.this.stopDiscoverOnThread(callback);
        });
    }

    @Override
    public void unregisterStateListener(IMiShareStateListener listener) throws RemoteException {
        Logger.info("MiShareService", "unregisterStateListener");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterStateListener");
        service.checkNotDestroyed();
        synchronized (service.stateListeners) {
            service.stateListeners.unregister(listener);
        }
    }

    @Override
    public void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
        Logger.info("MiShareService", "unregisterTaskStateListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterTaskStateListener");
        service.checkNotDestroyed();
        synchronized (service.taskListeners) {
            service.taskListeners.unregister(listener);
        }
    }

    @Override
    public void registerScreenThrowListener(IScreenThrowListener listener) throws RemoteException {
        Logger.info("MiShareService", "registerScreenThrowListener() called with: listener = [" + listener + "]");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerScreenThrowListener");
        service.checkNotDestroyed();
        service.postToHandler(() -> registerScreenThrowInternal(listener));
    }

    private void registerScreenThrowInternal(IScreenThrowListener listener) {
        if (service.screenThrow == null) {
            service.screenThrow = new ScreenThrowController(service);
            service.screenThrow.setListener(listener);
        }
    }

    @Override
    public void unregisterScreenThrowListener() throws RemoteException {
        Logger.info("MiShareService", "unregisterScreenThrowListener() called");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterScreenThrowListener");
        service.checkNotDestroyed();
        service.postToHandler(this::unregisterScreenThrowInternal);
    }

    private void unregisterScreenThrowInternal() {
        if (service.screenThrow != null) {
            service.screenThrow.release();
            service.screenThrow = null;
        }
    }

    @Override
    public void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException {
        Logger.info("MiShareService", "[SCAN]discoverWithIntent");
        service.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "discoverWithIntent");
        service.checkNotDestroyed();
        Bundle args = new Bundle();
        Logger.info("MiShareService", "[SCAN]pkg:" + service.getPackageManager().getNameForUid(Binder.getCallingUid()) + " callingUid:" + Binder.getCallingUid());
        String discoverSource = ShareUtils.getDefaultSource();
        if (intent != null) {
            boolean uiSupportAppleStyle = intent.getBooleanExtra("UI_MISHARE_SUPPORT_APPLE_STYLE", false);
            Logger.info("MiShareService", "discoverWithIntent: uiSupportAppleStyle = " + uiSupportAppleStyle);
            args.putBoolean("UI_MISHARE_SUPPORT_APPLE_STYLE", uiSupportAppleStyle);
            String callingPackage = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
            if ("com.miui.home".equals(callingPackage)) {
                args.putBoolean("scan_only_xiaomi_device", true);
                int maxShow = 3;
                int showTimes = PreferenceUtils.getToastCount(service, "com.miui.home");
                if (showTimes < maxShow) {
                    ToastUtils.show(service, R.string.scanning_only_xiaomi_device, Toast.LENGTH_SHORT);
                    PreferenceUtils.setToastCount(service, "com.miui.home", showTimes + 1);
                }
                discoverSource = "应用分享";
            }
        } else {
            Logger.info("MiShareService", "discoverWithIntent: uiSupportAppleStyle = false");
        }
        sendTaskFrom(callback, discoverSource, args);
    }

    @Override
    public void registerOneHopSendCallback(IOneHopSendCallback callback) {
        String callingPackage = service.getPackageManager().getNameForUid(Binder.getCallingUid());
        Logger.info("MiShareService", "source package: " + callingPackage + " callingUid:" + Binder.getCallingUid());
        if ("com.miui.mishare.connectivity".equals(callingPackage)) {
            Logger.debug("MiShareService", "is registered by global mishare device list view, not allowed register one hop!");
            return;
        }
        if (callback != null &&
                FeatureUtils.isOneHopSupported() &&
                MiShareStateHelper.isOneHopAllowed(service) &&
                DeviceConfig.isOneHopAvailable(service)) {
            OneHopManager.getInstance().registerSendCallback(callback);
        } else {
            Logger.debug("MiShareService", "OneHop is disabled");
        }
    }

    @Override
    public void unregisterOneHopSendCallback(IOneHopSendCallback callback) {
        if (OneHopManager.getInstance().hasSendCallback()) {
            OneHopManager.getInstance().unregisterSendCallback(callback);
        }
    }

    private void sendTaskFrom(IMiShareDiscoverCallback callback, String discoverSource, Bundle args) {
        Logger.info("MiShareService", "sendTaskFrom: " + discoverSource);
        boolean success = service.discoverController.addCallback(callback, args);
        if (!success) {
            Logger.warn("MiShareService", "CallingUid:" + Binder.getCallingUid() + " start discover failed");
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
        service.postToHandler(() -> {
            sendPreviewFilesInternal(list);
        });
    }

    private static void sendPreviewFilesInternal(List list) {
        OneHopManager.getInstance().sendPreviewFiles(list);
    }

    @Override
    public void notifyCancelSend() {
        OneHopManager.getInstance().cancelSend();
    }
}
