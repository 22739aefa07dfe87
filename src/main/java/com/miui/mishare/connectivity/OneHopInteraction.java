/*
 * Coordinates one touch-to-share session for the whole process through a single lazily created
 * instance. Share screens register callbacks and intents in a SendCallbackContainer, and those
 * registrations also pick the local channel in ChannelStrategy. startConnect builds a OneHopTask
 * session when a device is touched and sets up two PendingHandler gates for file and tap receive.
 * The add methods queue content into that session and update its TaskManager task, while cancel,
 * stop and finish calls are forwarded to the session. startConnect must run first: until it does,
 * content is dropped with a warning, and clearState releases the session so the next connect can
 * start.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mishare.IOneHopSendCallback;
import com.miui.mishare.ISystemTapShareSendCallback;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.tap.TapSendData;
import com.miui.mishare.tapshare.ITapShareSendCallback;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;


import app.lyra.OneHopShareManager;
import app.lyra.RemoteDeviceTransformer;

import nfc.task.NfcShareTaskManager;

import app.share.notification.SendUi;

import app.onehop.OneHopTask;
import app.onehop.SendCallbackContainer;
import app.onehop.TapSession;
import app.onehop.TaskDataCallBack;

import mishare.transfer2.PermissionHelper;

import stats.StatTracker;

import app.tap2.ChannelStrategy;
import app.tap2.TapEventHandler;
import app.tap2.TapShareTipWindow;

import app.task.ShareTaskState;
import app.task.SwitchStateHelper;
import app.task.TaskManager;

import app.util2.DeviceUtil;
import app.util2.DiscoveryDataUtil;
import app.util2.MiShareLogger;
import app.util2.PendingHandler;
import app.util2.SecurityShareUtils;
import app.mishare.util.ShareFileUtils;
import app.util2.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OneHopInteraction {

    /**
     * Volatile so double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile OneHopInteraction instance;
    private final TapEventHandler deviceFilter;
    private final SendCallbackContainer shareStatus;
    private TapShareTipWindow notifier;
    /**
     * Set by startConnect and cleared by clearState, possibly on other threads; addSession and
     * sendTask copy it to a local first so it can't become null between their check and their
     * call.
     */
    private volatile OneHopTask session;
    /**
     * A security task queued by addSecurityFiles that is still waiting for content; the next
     * addFiles gives it its uris and clears it.
     */
    private OneHopTask.PendingSend securitySession;
    private SendUi discoveryCallback;
    private PendingHandler fileReceiveState;
    private PendingHandler tapReceiveState;
    private final ChannelStrategy sendMode;

    /**
     * registerTapCallbackForPage uses channel 1 for these pages and channel 2 for any other page.
     */
    public static final List settingsWifiPages = Arrays.asList(
            "com.android.settings.wifi.list",
            "com.android.settings.wifi.dialog"
    );

    private OneHopInteraction() {
        sendMode = new ChannelStrategy();
        deviceFilter = new TapEventHandler(this);
        shareStatus = new SendCallbackContainer(this);
    }

    /**
     * The unlocked first check skips the lock once the instance exists; the second check inside
     * the lock stops two racing threads from each creating one.
     */
    public static OneHopInteraction getInstance() {
        if (instance == null) {
            synchronized (OneHopInteraction.class) {
                if (instance == null) {
                    instance = new OneHopInteraction();
                }
            }
        }
        return instance;
    }

    public boolean isDeviceAllowed(DeviceInfo deviceInfo) {
        return deviceFilter.onNfcEvent(deviceInfo);
    }

    public boolean isDeviceAllowedForPage(String pageName, DeviceInfo deviceInfo) {
        return deviceFilter.handleDiscEvent(pageName, deviceInfo);
    }

    public boolean isSessionActive() {
        return session != null;
    }

    public byte getSendMode() {
        return sendMode.getLocalChannel();
    }

    public void sendPendingSession() {
        if (session == null) {
            MiShareLogger.warn("OneHopManager", "send| task not ready");
        } else {
            session.scheduleStartSend();
        }
    }

    /**
     * Creates the tip window once with the application context and shows the text in it; it is
     * reached only through logInBackground.
     */
    private void logMessage(String text) {
        if (this.notifier == null) {
            this.notifier = new TapShareTipWindow(MiShareApplication.getInstance());
        }
        this.notifier.triggerShow(text);
    }

    /**
     * Does nothing until startConnect has created the file-receive handler; the handler is cleared
     * before onReceived is registered with it.
     */
    public void addFileRecvCallback(Runnable onReceived) {
        MiShareLogger.debug("OneHopManager", "addRecvNotification");
        if (fileReceiveState != null) {
            fileReceiveState.clear();
            fileReceiveState.runWhenReady(onReceived);
        }
    }

    /**
     * The TaskManager task is updated with the count and clip data first. Example: after
     * addSecurityFiles([a]), a call addFiles([b, c]) gives [b, c] to the pending security task and
     * queues nothing new; a later addFiles([d]) finds no pending task and queues a new list task.
     */
    public void addFiles(List<Uri> uris, TapSendData data) {
        MiShareLogger.debug("OneHopManager", "addFiles| files:" + uris);
        if (uris == null || uris.isEmpty()) {
            MiShareLogger.info("OneHopManager", "addFiles| no file to add");
            return;
        }
        sendTask(buildTask(uris), data);
        OneHopTask.PendingSend security = securitySession;
        if (security != null) {
            MiShareLogger.info("OneHopManager", "addFiles| add Security file");
            security.setData(uris);
            securitySession = null;
        } else {
            addSession(OneHopTask.newListTask(uris, data));
        }
    }

    /**
     * The task is stored as pending and queued at once, so a following addFiles supplies its files
     * instead of queuing a second task.
     */
    public void addSecurityFiles(List<Uri> uris, TapSendData data) {
        MiShareLogger.debug("OneHopManager", "addSecurityFiles");
        if (uris == null || uris.isEmpty()) {
            MiShareLogger.info("OneHopManager", "addSecurityFiles| no file to add");
            return;
        }
        securitySession = OneHopTask.newFileListTask(uris, data);
        addSession(securitySession);
    }

    public void addTapLinkAndUris(String link, List<Uri> uris, TapSendData data) {
        MiShareLogger.debug("OneHopManager", "addTapLinkAndUris");
        if (uris == null || uris.isEmpty()) {
            MiShareLogger.info("OneHopManager", "addTapLinkAndUris| no file to add");
            return;
        }
        // The link is set on the caller's TapSendData before that object is queued and passed to
        // the task update.
        data.setLink(link);
        addSession(OneHopTask.newListTask(uris, data));
        sendTask(buildTask(uris), data);
    }

    public void addTapRecvCallback(Runnable onReceived) {
        MiShareLogger.debug("OneHopManager", "addRecvNotification");
        if (tapReceiveState != null) {
            tapReceiveState.clear();
            tapReceiveState.runWhenReady(onReceived);
        }
    }

    public void addTapText(String text, TapSendData data) {
        MiShareLogger.debug("OneHopManager", "addTapText");
        if (TextUtils.isEmpty(text)) {
            MiShareLogger.info("OneHopManager", "addTapText| no text to add");
            return;
        }
        // The text is wrapped in a path task, and that task's single uri is what the TaskManager
        // task counts, giving a count of 1.
        OneHopTask.PathSendTask pathTask = OneHopTask.newPathTask(text, data);
        addSession(pathTask);
        sendTask(buildTask(Collections.singletonList(pathTask.getUri())), data);
    }

    public void addTapUris(List<Uri> uris, TapSendData data) {
        MiShareLogger.debug("OneHopManager", "addTapUris");
        if (uris == null || uris.isEmpty()) {
            MiShareLogger.info("OneHopManager", "addTapUris| no file to add");
            return;
        }
        addSession(OneHopTask.newListTask(uris, data));
        sendTask(buildTask(uris), data);
    }

    /**
     * cleanImageInfo gets a copy of the list, and the data is tagged with the package name the
     * container recorded for the system share.
     */
    private void addSystemShareFiles(List<Uri> uris) {
        List<Uri> imageUriList = SecurityShareUtils.cleanImageInfo(new ArrayList<>(uris));
        TapSendData data = new TapSendData(MiShareApplication.getInstance(), shareStatus.getSystemSharePkgName());
        addFiles(imageUriList, data);
    }

    /**
     * Hides the tip window first, then queues on a local copy of the session; with no session the
     * send is dropped and only a warning is logged.
     */
    private void addSession(OneHopTask.PendingSend send) {
        releaseLogger();
        OneHopTask current = session;
        if (current != null) {
            current.enqueueSession(send);
        } else {
            MiShareLogger.warn("OneHopManager", "addSession, task not ready yet, ignore");
        }
    }

    /**
     * Returns the container's tip text, which startConnect records as the source package in its
     * result statistics.
     */
    public String getSourcePackageName() {
        return shareStatus.getTipText();
    }

    public boolean hasSession() {
        return session != null;
    }

    /**
     * Same value as isTapShareEnabled; startConnect passes it to the builder as the compressed
     * flag.
     */
    public boolean isAdvertUnset() {
        return shareStatus.isGalleryShare();
    }

    public boolean isFromShareDialog() {
        return shareStatus.hasActiveSession();
    }

    public boolean isTapReceiving() {
        return tapReceiveState != null && tapReceiveState.isReady();
    }

    public boolean isFileReceiving() {
        return fileReceiveState != null && fileReceiveState.isReady();
    }

    /**
     * Example: with noAppShare false this is true when the container is not idle; with true it is
     * true only when the container has an active callback. startConnect passes isApple here.
     */
    public boolean isNearShareAvailable(boolean noAppShare) {
        return !noAppShare ? !this.shareStatus.isIdle() : shareStatus.hasActiveCallback();
    }

    public boolean isTapShareEnabled() {
        return this.shareStatus.isGalleryShare();
    }

    public boolean isSendModeSet() {
        return sendMode.isReady();
    }

    /**
     * Each session call below is made only while a session exists and is a no-op otherwise.
     */
    public void cancelTask() {
        MiShareLogger.debug("OneHopManager", "cancel");
        if (session != null) {
            session.cancelTaskAsync();
        }
    }

    public void stopSending() {
        if (session != null) {
            session.continueReceiveAsync();
        }
    }

    public void finishTask() {
        if (session != null) {
            session.cancelSendAsync();
        }
    }

    public void cancelTaskByDefault() {
        cancelTaskWithReason(0);
    }

    /**
     * The tap-receive handler is marked ready before the session rejects the receive with the
     * given reason; cancelTaskByDefault passes 0.
     */
    public void cancelTaskWithReason(int reason) {
        if (session != null) {
            stopTapReceive();
            session.rejectReceiveAsync(reason);
        }
    }

    public void cancelUnstartedReceive() {
        if (session != null) {
            MiShareLogger.warn("OneHopManager", "cancelUnStartedReceiveTask");
            session.cancelUnstartedAsync();
        }
    }

    /**
     * Three outcomes: local agreement and either no discovery data or an allowed flag return true;
     * local agreement with a disallowed remote flag returns false; no local agreement starts the
     * permission request, hides the tip window and returns false.
     */
    public boolean isCtaReadyForOneHop(Context context, DiscoveryData data) {
        if (SettingsUtils.isCtaAgreed(context)) {
            if (data == null || DiscoveryDataUtil.isFlag1Allowed(data)) {
                return true;
            } else {
                MiShareLogger.warn("OneHopManager", "isCtaReadyForOneHop| remote CTA not ready");
                return false;
            }
        } else {
            checkPermissionStatus(context);
            releaseLogger();
            MiShareLogger.info("OneHopManager", "isCtaReadyForOneHop| request CTA now");
            return false;
        }
    }

    /**
     * Only the session and the pending security task are dropped; the receive handlers and the
     * discovery callback stay set until replaced.
     */
    public void clearState() {
        MiShareLogger.info("OneHopManager", "clear");
        if (session != null) {
            session = null;
        }
        if (securitySession != null) {
            securitySession = null;
        }
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    /**
     * The TaskManager task and the start statistics are created before the busy check below, so a
     * call that returns false has still created them.
     */
    public boolean startConnect(
            boolean isSend,
            DeviceInfo deviceInfo,
            TapSession tapSession,
            Context context
    ) {
        boolean isApple = DeviceUtil.isHyperConnectDeviceType(deviceInfo.getDeviceType());
        MiShareLogger.info("OneHopManager", "startConnect|isApple:" + isApple + ", isOwner=" + isSend);
        boolean nearShareAvailable = getInstance().isNearShareAvailable(isApple);
        RemoteDevice device = RemoteDeviceTransformer.fromDeviceInfoAlt(deviceInfo, "00370E2E");
        ShareTaskState taskState = TaskManager.getInstance().createOneHopTask(nearShareAvailable, device);
        if (nearShareAvailable) {
            StatTracker.trackStart(taskState.getTaskId(), "新版一碰传", true, true);
            StatTracker.trackResult(
                    taskState.getStatus(),
                    getInstance().getSourcePackageName(),
                    0L,
                    true
            );
        }
        // Only one session may exist at a time; a second connect returns false and records a
        // failure statistic.
        if (session != null) {
            MiShareLogger.warn("OneHopManager", "connect|already has connect task:" + deviceInfo);
            StatTracker.trackFailure("互传正在传输", "send");
            return false;
        }
        boolean isFromShare = isFromShareDialog(); //isFromShareDialog
        String serviceName = isApple ? "iOSOneHopShare" : "miOneHopShare";
        MiShareLogger.info("OneHopManager", "do connect is fromShareDialog: " + isFromShare);
        // Each session gets fresh receive handlers, so callbacks registered for an earlier session
        // are not carried over.
        fileReceiveState = new PendingHandler(true);
        tapReceiveState = new PendingHandler(true);
        // isSend sets file mode, a share-dialog origin sets silent mode, near-share availability
        // sets the send side and isAdvertUnset sets compression.
        session = new OneHopTask.OneHopTaskBuilder(context)
                .setServiceName(serviceName)
                .setFileMode(isSend)
                .setDevice(device)
                .setTaskInner(taskState)
                .setSilentMode(isFromShare)
                .setSendSide(nearShareAvailable)
                .setCompressed(isAdvertUnset())
                .build();
        session.bindUi(tapSession, new TaskDataCallBack(shareStatus));
        // A SendUi registered before the connect is handed to the new session here; later ones go
        // through setDiscoveryCallback.
        if (discoveryCallback != null) {
            session.refreshDeviceList(discoveryCallback);
        }
        NfcShareTaskManager.getInstance().requestPermission(session);
        return true;
    }

    private void checkPermissionStatus(Context context) {
        // When requestPermissions already reports everything ready, no grant flow is started and
        // the switch status is left as it is.
        boolean isPermissionReady = PermissionHelper.requestPermissions(context);
        MiShareLogger.info("OneHopManager", "checkPermissionStatus| isPermissionReady=" + isPermissionReady);
        if (!isPermissionReady) {
            MiShareLogger.info("OneHopManager", "checkPermissionStatus| request permission now");
            new PermissionHelper(context).grantPermissions(new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    // 当权限申请結果为已获取时，设置switch状态为 同账号传输
                    MiShareLogger.info("OneHopManager", "onGranted, change switch status to same account");
                    SwitchStateHelper.changeSwitchStatus(1);
                }

                @Override
                public void onAgreed() {
                    MiShareLogger.info("OneHopManager", "onCtaAgreed");
                }

                @Override
                public void onDenied() {
                    MiShareLogger.info("OneHopManager", "onDenied");
                }
            });
        }
    }

    /**
     * Acts only on the bind action while the feature is enabled; an accepted intent moves the
     * local channel to 2 and is stored for later unbind matching.
     */
    public void handleSystemShareBind(Context context, Intent intent) {
        if (TextUtils.equals("com.miui.mishare.action.SYSTEM_SHARE_BIND_TAP_SHARE", intent.getAction())) {
            if (!OneHopShareManager.isOneHopEnabled(context)) {
                MiShareLogger.info("OneHopManager", "OneHop is disabled");
                return;
            }
            if (shareStatus.supportsTapShare(intent)) {
                MiShareLogger.info("OneHopManager", "system_share_intent support enter share status");
                sendMode.setLocalChannel((byte) 2);
                shareStatus.setIntent(intent);
            } else {
                MiShareLogger.info("OneHopManager", "system_share_intent has no data");
            }
        }
    }

    public void handleSystemShareUnbind(Context context, Intent intent) {
        if (TextUtils.equals("com.miui.mishare.action.SYSTEM_SHARE_BIND_TAP_SHARE", intent.getAction())
                && OneHopShareManager.isOneHopEnabled(context)) {
            //intent的sourcePkg如果和记录的相同，才exit share
            Intent currentIntent = shareStatus.getIntent();
            // TextUtils.equals treats two null package extras as equal, so a stored intent and an
            // unbind intent that both lack the extra also reset the state.
            if (currentIntent != null
                    && TextUtils.equals(currentIntent.getStringExtra("sourcePackageName"),
                    intent.getStringExtra("sourcePackageName"))) {
                MiShareLogger.debug("OneHopManager", "onUnbind exit share status");
                shareStatus.reset();
            } else {
                MiShareLogger.debug("OneHopManager", "onUnbind sourcePkg not same");
            }
        }
    }

    /**
     * Marks both receive handlers ready; with no session created yet both are null and nothing
     * happens.
     */
    public void onUiFinish() {
        MiShareLogger.debug("OneHopManager", "onUiFinish");
        stopFileReceive();
        stopTapReceive();
    }

    public void stopTapReceive() {
        if (tapReceiveState != null) {
            tapReceiveState.ready();
        }
    }

    public void stopFileReceive() {
        if (fileReceiveState != null) {
            fileReceiveState.ready();
        }
    }

    public void registerSendCallback(IOneHopSendCallback sendCallback) {
        MiShareLogger.debug("OneHopManager", "registerOneHopSendCallback  callback " + sendCallback);
        // Registering this callback always selects channel 2.
        sendMode.setLocalChannel((byte) 2);
        shareStatus.setOneHopCallback(sendCallback);
    }

    public void registerSystemCallback(ISystemTapShareSendCallback callback) {
        MiShareLogger.debug("OneHopManager", "registerSystemTapShareSendCallback  callback " + callback);
        shareStatus.setSystemCallback(callback);
    }

    public void registerTapCallback(ITapShareSendCallback callback, int countDownDuration, boolean byDefault) {
        MiShareLogger.debug("OneHopManager", "registerTapShareSendCallback  callback " + callback + " useBasicChannel " + byDefault);
        // Example: byDefault true selects channel 1, false selects channel 2.
        sendMode.setLocalChannel(!byDefault ? (byte) 2 : (byte) 1);
        this.shareStatus.setTapCallback(callback, countDownDuration);
    }

    public void registerTapCallbackForPage(ITapShareSendCallback callback, String pageName) {
        MiShareLogger.debug("OneHopManager", "registerTapShareSendCallback  callback " + callback);
        boolean isWifiPage = OneHopInteraction.settingsWifiPages.contains(pageName);
        sendMode.setLocalChannel(!isWifiPage ? (byte) 2 : (byte) 1);
        shareStatus.setTapCallbackFrom(callback, pageName);
    }

    public void sendSystemTapData(List<Uri> uris) {
        // uris.size() runs on the calling thread, so a null list fails here before any background
        // work is queued.
        MiShareLogger.debug("OneHopManager", "sendSystemTapShareData files size: " + uris.size());
        // Image cleaning and queuing run on a worker thread through ThreadUtils.execute, not on
        // the caller's thread.
        ThreadUtils.execute(() -> addSystemShareFiles(uris));
    }

    public void sendUriFiles(List<Uri> uris) {
        MiShareLogger.debug("OneHopManager", "sendOneHopByUri files size: " + uris.size());
        // Unlike sendSystemTapData, this runs on the caller's thread.
        addFiles(uris, new TapSendData(MiShareApplication.getInstance(), "com.miui.gallery"));
    }

    public void sendPreviewFiles(List<Uri> uris) {
        MiShareLogger.debug("OneHopManager", "sendOneHopByPreviewFiles");
        addSecurityFiles(uris, new TapSendData(MiShareApplication.getInstance(), "com.miui.gallery"));
    }

    /**
     * Sets the local channel, while resetSendMode sets the channel the remote side suggests.
     */
    public void setSendMode(byte channel) {
        sendMode.setLocalChannel(channel);
    }

    public void resetSendMode(byte mode) {
        sendMode.setRemoteSuggestChannel(mode);
    }

    /**
     * The SendUi is handed to the current session, if any, and kept for sessions that startConnect
     * builds later.
     */
    public void setDiscoveryCallback(SendUi sendUi) {
        if (this.session != null) {
            this.session.refreshDeviceList(sendUi);
        }
        this.discoveryCallback = sendUi;
    }

    /**
     * The current session gets attachDeviceList with the SendUi, and the stored callback is
     * cleared whatever was passed in.
     */
    public void removeDiscoveryCallback(SendUi sendUi) {
        if (this.session != null) {
            this.session.attachDeviceList(sendUi);
        }
        this.discoveryCallback = null;
    }

    public void unregisterSendCallback(IOneHopSendCallback sendCallback) {
        MiShareLogger.debug("OneHopManager", "unRegisterOneHopSendCallback " + sendCallback);
        this.shareStatus.clearOneHopCallback(sendCallback);
    }

    public void unregisterSystemCallback(ISystemTapShareSendCallback callback) {
        MiShareLogger.debug("OneHopManager", "unregisterSystemTapShareSendCallback " + callback);
        this.shareStatus.clearSystemCallback(callback);
    }

    public void unregisterTapCallback(ITapShareSendCallback callback) {
        MiShareLogger.debug("OneHopManager", "unregisterTapShareSendCallback " + callback);
        this.shareStatus.clearTapCallback(callback);
    }


    public void logInBackground(String log) {
        // Shows the text in the tip window through logMessage; nothing is written to a log.
        ThreadUtils.runNow(() -> OneHopInteraction.this.logMessage(log));
    }

    /**
     * Example: two uris give a task with count 2 and clip data built from both.
     */
    private MiShareTask buildTask(List<Uri> uris) {
        MiShareTask miShareTask = new MiShareTask();
        miShareTask.count = uris.size();
        miShareTask.clipData = ShareFileUtils.buildClipData(uris);
        return miShareTask;
    }

    public void releaseLogger() {
        // The hide runs on the main thread, and only if the tip window has been created.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (OneHopInteraction.this.notifier != null) {
                    OneHopInteraction.this.notifier.triggerHide();
                }
            }
        });
    }

    public void setSessionPaused(boolean paused) {
        if (session != null) {
            // The flag is passed through as it is to setReceiveAccepted.
            session.setReceiveAccepted(paused);
        }
    }

    public void stopShareStatus() {
        this.shareStatus.refreshTips();
    }

    public void sendTask(MiShareTask miShareTask, TapSendData tapSendData) {
        OneHopTask current = session;
        if (current != null) {
            // Updates the TaskManager task with the current session's task id; with no session the
            // data is not recorded.
            TaskManager.getInstance().updateTaskForOneHop(current.currentTaskId(), miShareTask, tapSendData);
        }
    }

    public Intent getShareIntent() {
        return this.shareStatus.getIntent();
    }
}
