/*
 * Runs an Android service that is both started and bound, and turns discovery and NFC-read intents
 * into one-hop connections whose events it relays to registered UI callbacks. onStartCommand
 * filters each intent and posts a foreground notification. handleOneHop then picks the connection
 * role, and startConnect hands a new OneHopShareSession to the shared OneHopInteraction
 * controller, keeping it in mSession if the controller takes it as current. registerCallback
 * readies that session so its queued events reach the callbacks in mCallbacks. When a session
 * stops or errors, release clears the shared state and stops the service unless OneHopShareManager
 * is busy.
 */
package com.miui.mishare.nfcshare.service;

import android.app.ActivityOptions;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.activity.OneHopTransformActivity;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;

import app.fold.FoldableUtil;

import app.util2.MiShareLogger;
import app.util2.DeviceUtil;
import app.util2.DiscoveryDataUtil;
import app.util2.NotificationUtil;
import app.util2.PendingHandler;
import app.util2.RemoteTask;
import app.util2.UIUtils;

import app.lyra.OneHopShareManager;

import app.sendview.ActivityOptionsCompat;

import app.onehop.TapSession;

import errorcodes.MiShareErrors;

import java.util.HashMap;
import java.util.List;

/**
 * The service monitor guards startConnect, registerCallback and mSessionByCallback. mCallbacks is
 * locked on its own for each register, unregister and broadcast, and registerCallback takes that
 * lock while already holding the monitor.
 */
public class OneHopShareService extends Service {
    /**
     * Set to the OneHopInteraction singleton in onCreate, which Android runs before any
     * onStartCommand, so handleOneHop and startConnect can use it without a null check.
     */
    private OneHopInteraction mController;
    private OneHopShareBinder mBinder;
    /**
     * Holds the session most recently accepted by the controller in startConnect; release sets it
     * back to null. It is volatile so that a write from startConnect or release is seen by readers
     * such as onConfigurationChanged on other threads. While it is null, registerCallback answers
     * onFinish(true) at once.
     */
    private volatile OneHopShareSession mSession;
    /**
     * Records whether FoldableUtil reported the inner screen at onCreate or at the last
     * configuration change. The old value is compared with the new one to detect a switch between
     * screens.
     */
    private boolean mIsFoldable;

    /**
     * Holds the registered UI callbacks. Only one RemoteCallbackList broadcast may run at a time,
     * which is why every broadcast and every register or unregister call synchronizes on this
     * list.
     */
    private final RemoteCallbackList mCallbacks = new RemoteCallbackList() {
        @Override
        public void onCallbackDied(IInterface callback) {
            handleCallbackDied((IOneHopShareCallback) callback);
        }

        private void handleCallbackDied(IOneHopShareCallback callback) {
            MiShareLogger.debug("OneHopShareService", "onCallbackDied");
            UIUtils.enableMiHdr(false);
            OneHopInteraction.getInstance().cancelTask();
            OneHopInteraction.getInstance().clearState();
        }
    };

    /**
     * Maps each registered callback's binder to the session that was current when it registered.
     * This lets unregisterCallback detach that same session even after mSession has moved on.
     * Guarded by the service monitor.
     */
    private final HashMap mSessionByCallback = new HashMap<>();

    /**
     * Found and changed events may start a connection, while a lost event only informs the
     * controller. Received data is forwarded to OneHopShareManager when flag 0 is set, and an NFC
     * read connects directly. Any other action matches no case and does nothing.
     */
    private void handleOneHop(String action, Bundle msg) {
        String mDiscoverServiceId = msg.getString("com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID");
        MiShareLogger.info("OneHopShareService", "handleOneHop|action:" + action
                + ", serviceId=" + mDiscoverServiceId);
        // Starts as true and is changed only by the DID comparison or by the Lyra-only branch. For
        // example, a non-Lyra peer whose discovery data has a level above one still connects with
        // true.
        boolean isOwner = true;
        switch (action) {
            case "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND":
            case "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_CHANGED":
                MiShareLogger.info("OneHopShareService", "intent:" + msg);
                DeviceInfo deviceInfo = (DeviceInfo) msg.getParcelable("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO");
                DiscoveryData discoveryData = (DiscoveryData) msg.getParcelable("remote_discovery_data");
                // With no device info there is nothing to connect to, so the service tries to stop
                // and the switch ends.
                if (deviceInfo == null) {
                    stopServiceIfIdle();
                    break;
                } else {
                    // An empty own DID drops the event at once; unlike the missing-device case
                    // above, the service is not asked to stop.
                    if (TextUtils.isEmpty(MiShareUtils.getSelfDid())) {
                        MiShareLogger.error("OneHopShareService",
                                "handleOneHop| ignore get self did is empty");
                        return;
                    }
                    String deviceId = deviceInfo.getDeviceId();
                    boolean isTurboDevice = DeviceUtil.isHyperConnectDeviceType(deviceInfo.getDeviceType());
                    boolean isDynamicDiscovery = msg.getBoolean("dynamic_discovery", false);
                    int changeMask = msg.getInt("com.xiaomi.continuity.NETBUS_DISC_CHANGE_MASK");
                    MiShareLogger.info("OneHopShareService", "onNotify|device:" + deviceInfo
                            + ", isDynamicDiscovery=" + isDynamicDiscovery
                            + ", changeMask=" + changeMask
                            + ", discoveryData=" + discoveryData);
                    // Hyper-connect device types never reach the connect path. Only a non-dynamic
                    // found event, or a change whose mask equals 2048, is passed to
                    // OneHopShareManager; every other event for them is dropped.
                    if (isTurboDevice) {
                        if (!isDynamicDiscovery && ("com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND".equals(action) || changeMask == 2048)) {
                            OneHopShareManager.getInstance(this.getBaseContext()).onStaticDeviceFound(mDiscoverServiceId, deviceInfo);
                            return;
                        }
                        return;
                    }
                    // Decide which side owns the connection, using the discovery data when it carries a level
                    if (!DiscoveryDataUtil.hasLevelAboveOne(discoveryData)) {
                        // Without a level above one, isOwner becomes the result of comparing the
                        // peer's DID with this device's own.
                        isOwner = MiShareUtils.isDidGreaterThanSelf(deviceId);
                    } else {
                        boolean isLyra = DiscoveryDataUtil.isFlag0Set(discoveryData);
                        boolean localSupportNearShare = OneHopInteraction.getInstance().isNearShareAvailable(false);
                        // There are four cases. If the peer is Lyra and local near share is
                        // available, the DID decides and the send mode is reset to the peer's
                        // level. If only the peer is Lyra, the mode is reset to the level, then
                        // set to 1, and isOwner becomes false. If only local near share is
                        // available, the mode is reset to 1 and isOwner stays true. If neither
                        // holds, the event is only logged and isOwner stays true.
                        if (isLyra && localSupportNearShare) {
                            isOwner = MiShareUtils.isDidGreaterThanSelf(deviceId);
                            OneHopInteraction.getInstance().resetSendMode(DiscoveryDataUtil.getLevel(discoveryData));
                        } else {
                            if (isLyra) {
                                OneHopInteraction.getInstance().resetSendMode(DiscoveryDataUtil.getLevel(discoveryData));
                                OneHopInteraction.getInstance().setSendMode((byte) 1);
                                isOwner = false;
                            } else if (localSupportNearShare) {
                                OneHopInteraction.getInstance().resetSendMode((byte) 1);
                            } else {
                                MiShareLogger.error("OneHopShareService", "local remote has no share");
                            }
                        }
                    }
                    // Both the page check and the CTA check must pass before connecting. A failed
                    // check only logs a warning and breaks out, so no connection is made and the
                    // service is not stopped.
                    if (!mController.isDeviceAllowedForPage(action, deviceInfo)) {
                        MiShareLogger.warn("OneHopShareService", "handleOneHop| ignore invalid disc event");
                    } else if (!mController.isCtaReadyForOneHop(this, discoveryData)) {
                        MiShareLogger.warn("OneHopShareService", "handleOneHop| wait cta");
                    } else {
                        MiShareLogger.info("OneHopShareService", "isOwner:" + isOwner);
                        startConnect(isOwner, deviceInfo);
                        return;
                    }
                }
                break;
            // A lost event just passes the device to isDeviceAllowedForPage; the result is
            // ignored.
            case "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_LOST":
                MiShareLogger.info("OneHopShareService", "intent:" + msg);
                DeviceInfo lostDevice = msg.getParcelable("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO");
                mController.isDeviceAllowedForPage(action, lostDevice);
                break;
            // This case reads its data from a different extra key than the found branch. Data
            // without flag 0 set falls through with nothing done.
            case "com.xiaomi.continuity.action.NETBUS_DISC_RECEIVE_DATA":
                DiscoveryData discoveryDataStatic = (DiscoveryData) msg.getParcelable("com.xiaomi.continuity.NETBUS_DISC_DISCOVERY_DATA");
                if (DiscoveryDataUtil.isFlag0Set(discoveryDataStatic)) {
                    String peerDeviceId = msg.getString("com.xiaomi.continuity.NETBUS_DISC_DEVICE_ID");
                    MiShareLogger.info("OneHopShareService", "handleLyraDeviceInfo| discoveryData = "
                            + discoveryDataStatic);
                    OneHopShareManager.getInstance(this.getBaseContext())
                            .onStaticReceiveData(mDiscoverServiceId, peerDeviceId, discoveryDataStatic);
                    return;
                }
                break;
            // An NFC read skips the DID role choice: it sets send mode 2 and always passes false
            // to startConnect. A null or disallowed device is ignored.
            case "com.miui.mishare.continuity.action.NFC_READ_EVENT":
                DeviceInfo nfcDeviceInfo = (DeviceInfo) msg.getParcelable("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO");
                DiscoveryData nfcDiscoveryData = (DiscoveryData) msg.getParcelable("remote_discovery_data");
                if (nfcDeviceInfo != null && mController.isDeviceAllowed(nfcDeviceInfo)) {
                    if (!mController.isCtaReadyForOneHop(this, nfcDiscoveryData)) {
                        MiShareLogger.warn("OneHopShareService", "handleOneHop| wait cta");
                        return;
                    }
                    OneHopInteraction.getInstance().setSendMode((byte) 2);
                    startConnect(false, nfcDeviceInfo);
                    return;
                }
                break;
        }
    }

    /**
     * Runs under the service monitor, the same lock registerCallback holds while reading mSession
     * and filling mSessionByCallback. A fresh session is built on every call. It replaces mSession
     * only when the controller returns true; otherwise the previous session stays current.
     */
    private synchronized void startConnect(boolean isClient, DeviceInfo deviceInfo) {
        final OneHopShareSession oneHopShareTask = new OneHopShareSession();
        boolean isTakenAsCurrent = mController.startConnect(isClient, deviceInfo, oneHopShareTask, this);
        if (isTakenAsCurrent) {
            this.mSession = oneHopShareTask;
            MiShareLogger.info("OneHopShareService", "startConnect|update task callback");
        }
        Context ctx = this.getBaseContext();
        // The setting is checked before it is written, so the near-share-used mark is stored only
        // on first use.
        if (!SettingsUtils.isNearShareUsed(ctx)) {
            SettingsUtils.markNearShareUsed(ctx);
            Log.i("OneHopShareService", "is near share used!");
        }
    }

    /**
     * Stops only while OneHopShareManager reports no busy instance. When it is busy, nothing is
     * scheduled here, so the service keeps running until a later call finds it idle.
     * stopForeground(true) also removes the notification posted in onStartCommand.
     */
    private void stopServiceIfIdle() {
        if (!OneHopShareManager.isInstanceBusy()) {
            MiShareLogger.info("OneHopShareService", "try to stop service");
            stopForeground(true);
            stopSelf();
        } else {
            MiShareLogger.info("OneHopShareService", "onehop is busy, stop later");
        }
    }

    /**
     * OneHopShareSession calls this when it stops or errors. It clears the controller, forgets the
     * current session and every callback-to-session entry, and then tries to stop. Callbacks stay
     * registered in mCallbacks.
     */
    protected void release() {
        MiShareLogger.debug("OneHopShareService", "destroy");
        if (mController != null) {
            mController.clearState();
        }
        mSession = null;
        synchronized (this) {
            mSessionByCallback.clear();
        }
        stopServiceIfIdle();
    }

    /**
     * With a current session, the callback joins mCallbacks, the session is readied, and the
     * callback's binder is mapped to that session. Registering comes before onUiReady because any
     * task that the ready call lets run broadcasts over mCallbacks, which by then already holds
     * this callback. Without a session, the callback is not registered and only receives
     * onFinish(true).
     */
    protected synchronized void registerCallback(IOneHopShareCallback callback) throws RemoteException {
        if (this.mSession != null) {
            synchronized (this.mCallbacks) {
                this.mCallbacks.register(callback);
            }
            // Read once, so the same session is both readied and mapped even if release nulls
            // mSession in between.
            OneHopShareSession task = this.mSession;
            task.onUiReady();
            this.mSessionByCallback.put(callback.asBinder(), task);
        } else {
            MiShareLogger.info("OneHopShareService", "registerCallback| no task");
            // The true flag matches what notifyFailAndFinish sends after an error, while a normal
            // session stop sends onFinish(false).
            callback.onFinish(true);
        }
    }

    /**
     * Removes the callback from the broadcast list and calls unregisterUiCallback on the session
     * mapped to its binder, if there is one. mSession is not changed.
     */
    protected void unregisterCallback(IOneHopShareCallback callback) {
        MiShareLogger.info("OneHopShareService", "unregisterCallback");
        synchronized (this.mCallbacks) {
            this.mCallbacks.unregister(callback);
        }
        OneHopShareSession oneHopShareTask;
        synchronized (this) {
            oneHopShareTask = (OneHopShareSession) this.mSessionByCallback.get(callback.asBinder());
        }
        if (oneHopShareTask != null) {
            oneHopShareTask.unregisterUiCallback();
        }
    }

    /**
     * Every bind returns the same binder instance, built in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        MiShareLogger.debug("OneHopShareService", "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MiShareLogger.debug("OneHopShareService", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * mIsFoldable is updated even when there is no session, so the next change is compared against
     * the current screen. On a foldable with a live session, a switch between inner and outer
     * screen calls onSendFileSelected, which posts onUiCancel to the UI.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean preIsFoldable = mIsFoldable;
        mIsFoldable = FoldableUtil.isInnerScreen(this);
        MiShareLogger.info("OneHopShareService", "onConfigurationChanged|  old = " + preIsFoldable + ", new = " + mIsFoldable);
        OneHopShareSession session = mSession;
        if (session != null) {
            MiShareLogger.info("OneHopShareService", "onConfigurationChanged| isFoldable = " + FoldableUtil.isFoldable() + ","
                    + "lastInner = " + preIsFoldable + ", current = " + mIsFoldable);
            if (FoldableUtil.isFoldable() && (preIsFoldable != mIsFoldable)) {
                session.onSendFileSelected();
            }
        }
    }

    /**
     * mController must be set before the binder is built, because the binder is given it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MiShareLogger.info("OneHopShareService", "onCreate");
        mIsFoldable = FoldableUtil.isInnerScreen(this);
        mController = OneHopInteraction.getInstance();
        mBinder = new OneHopShareBinder(this, this.mController);
    }

    /**
     * checkShouldDisable runs on every teardown, whatever the reason the service stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MiShareLogger.info("OneHopShareService", "onDestroy");
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    /**
     * Checks run in this order: a null intent or action, an unsupported device, the foreground
     * notification, a disabled one-hop, and then dispatch. Each early exit tries to stop the
     * service and returns START_NOT_STICKY, so Android does not recreate a killed service just to
     * redeliver nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String currentAction = intent == null ? null : intent.getAction();
        MiShareLogger.debug("OneHopShareService", "onStartCommand action " + currentAction);
        if (intent == null || currentAction == null) {
            MiShareLogger.info("OneHopShareService", "intent or action is null ,ignore");
            stopServiceIfIdle();
            return START_NOT_STICKY;
        }
        if (!OneHopShareManager.isOneHopSupported()) {
            MiShareLogger.info("OneHopShareService", "current device not support one hop!");
            stopServiceIfIdle();
            return START_NOT_STICKY;
        }
        Bundle bundle = intent.getExtras();
        // The foreground notification is posted for every supported action. This happens before
        // the enabled check, so a disabled one-hop stops the service again right after, unless
        // OneHopShareManager is busy.
        NotificationUtil.startForegroundNotification(this);
        if (!OneHopShareManager.isOneHopEnabled(OneHopShareService.this)) {
            MiShareLogger.warn("OneHopShareService", "OneHop is disabled");
            stopServiceIfIdle();
            return START_NOT_STICKY;
        }
        // START_MISHARE_FOREGROUND needs only the notification already posted, so it returns
        // without dispatching. Other actions are dispatched only when they carry extras, and they
        // return Service's default start mode.
        if (!"com.miui.mishare.action.START_MISHARE_FOREGROUND".equals(currentAction)) {
            if (!TextUtils.isEmpty(currentAction) && bundle != null) {
                handleOneHop(currentAction, bundle);
            }
            return super.onStartCommand(intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Listens for one connection's events from the controller. Most events are queued through
     * postCallback and wait until the UI is ready. Receive progress and send progress are
     * broadcast at once through dispatchToCallbacks, so they reach only callbacks that are already
     * registered.
     */
    private class OneHopShareSession implements TapSession {
        /**
         * Waits on readiness: onUiReady readies it, while unregisterUiCallback, and
         * onSessionStopped when no UI was ready, clear it.
         */
        private final PendingHandler mCallbackHelper = new PendingHandler();
        /**
         * Set once by onSessionStopped; after that, setActive no longer launches the transfer
         * activity.
         */
        private boolean mClosed = false;
        /**
         * Set when setActive launches the activity and returned by isActive; no code in this class
         * sets it back to false.
         */
        private boolean mTransforming = false;
        /**
         * Set by onConnected and read by onConnectReleased to choose the failure type.
         */
        private boolean connected;

        private void dispatchPending(RemoteTask task) {
            this.dispatchToCallbacks(task);
        }

        /**
         * Runs one task against every registered callback while holding the mCallbacks lock. A
         * RemoteException from one callback is logged and the loop moves on, so one dead UI does
         * not block delivery to the rest. finishBroadcast closes the broadcast after the loop.
         */
        private void dispatchToCallbacks(RemoteTask eachTask) {
            synchronized (OneHopShareService.this.mCallbacks) {
                for (int i = OneHopShareService.this.mCallbacks.beginBroadcast() - 1; i >= 0; --i) {
                    IOneHopShareCallback cc = (IOneHopShareCallback) OneHopShareService.this.mCallbacks.getBroadcastItem(i);
                    try {
                        eachTask.execute(cc);
                    } catch (RemoteException e) {
                        MiShareLogger.errorWithThrowable(
                                "OneHopShareService",
                                "dispatchCallback",
                                e
                        );
                    }
                }
                OneHopShareService.this.mCallbacks.finishBroadcast();
            }
        }

        /**
         * The broadcast itself happens only when mCallbackHelper runs the task, which follows
         * onUiReady.
         */
        private void postCallback(RemoteTask eachTask) {
            mCallbackHelper.runWhenReady(() -> this.dispatchPending(eachTask));
        }

        /**
         * The pair comes from MiShareErrors.toErrorPair: its first value is passed as the second
         * onFail argument and its second value as the last.
         */
        private static void notifyFail(int type, Pair reason,
                                       boolean innerError,
                                       IOneHopShareCallback callback) throws RemoteException {
            callback.onFail(type, (Integer) reason.first, innerError, (Integer) reason.second);
        }

        private static void notifyConnected(RemoteDevice device,
                                            boolean isAdvanceChannel,
                                            IOneHopShareCallback callback) throws RemoteException {
            MiShareLogger.debug("OneHopShareService", "onConnected to acticity");
            callback.onConnected(device, isAdvanceChannel);
        }

        private static void notifyFinish(IOneHopShareCallback callback) throws RemoteException {
            callback.onFinish(false);
        }

        private static void notifySendFileInfoReady(long totalSize,
                                                    List fileInfos,
                                                    TapSendData sendData,
                                                    IOneHopShareCallback callback) throws RemoteException {
            callback.onSendFileInfoReady(totalSize, fileInfos, sendData);
        }

        private static void notifyReceiveFileSuccess(TapRecvData recvData, IOneHopShareCallback callback)
                throws RemoteException {
            callback.onReceiveFileSuccess(recvData);
        }

        private static void notifyReceiveFile(List fileInfos,
                                              long totalSize,
                                              List thumbInfos,
                                              TapRecvData recvData,
                                              boolean isRelativeScene,
                                              IOneHopShareCallback callback) throws RemoteException {
            callback.onReceiveFile(fileInfos, totalSize, thumbInfos, recvData, isRelativeScene);
        }

        private void dispatchReceiveFile(List fileInfos,
                                         long totalSize,
                                         List thumbInfos,
                                         TapRecvData recvData,
                                         boolean isRelativeScene) {
            RemoteTask task = (callback) -> {
                notifyReceiveFile(fileInfos, totalSize, thumbInfos, recvData, isRelativeScene, (IOneHopShareCallback) callback);
            };
            this.dispatchToCallbacks(task);
        }

        private static void notifyReceiveProgress(String path,
                                                  String mimeType,
                                                  long fileSize,
                                                  long transferredSize,
                                                  long totalSize,
                                                  long totalTransferred,
                                                  IOneHopShareCallback callback) throws RemoteException {
            callback.onReceiveProgress(path, mimeType, fileSize, transferredSize, totalSize, totalTransferred);
        }

        private static void notifySendProgress(long sent,
                                               long total,
                                               IOneHopShareCallback callback) throws RemoteException {
            callback.onSendProgress(sent, total);
        }

        private static void notifyThumbsReady(boolean hasData,
                                              boolean notifyEnabled,
                                              List thumbs,
                                              IOneHopShareCallback callback) throws RemoteException {
            callback.onSendThumbsReady(hasData, notifyEnabled, thumbs);
        }

        private static void notifyFileVerified(int result,
                                               IOneHopShareCallback callback) throws RemoteException {
            callback.onSendFileVerified(result);
        }

        private static void notifySessionChanged(int receiveLeft,
                                                 int sendSessionCount,
                                                 IOneHopShareCallback callback) throws RemoteException {
            callback.onSessionChanged(receiveLeft, sendSessionCount);
        }

        /**
         * Sends zero type and zero first code with the raw errorCode, then onFinish(true), so the
         * UI ends on the error path instead of the normal finish(false).
         */
        private static void notifyFailAndFinish(int errorCode, IOneHopShareCallback callback) throws RemoteException {
            callback.onFail(0, 0, false, errorCode);
            callback.onFinish(true);
        }

        /**
         * The known-error flag and the error pair are computed now, at call time; only the onFail
         * call is queued. Callers pass types 1 to 4.
         */
        private void failWithCode(int type, int errorCode) {
            boolean isError = MiShareErrors.isKnownError(errorCode);
            Pair pair = MiShareErrors.toErrorPair(errorCode);
            RemoteTask task = (callback) -> notifyFail(type, pair, isError, (IOneHopShareCallback) callback);
            this.postCallback(task);
        }

        @Override
        public void onProgress(int requestId, int errorCode) {
            failWithCode(4, errorCode);
        }

        @Override
        public void onComplete(int requestId, int errorCode) {
            failWithCode(4, errorCode);

        }

        @Override
        public void onConnectReleased(int errorCode) {
            MiShareLogger.info("OneHopShareService", "onChannelFail " + errorCode);
            // Before onConnected the failure is reported with type 1; after it, with type 2.
            failWithCode(connected ? 2 : 1, errorCode);
        }

        @Override
        public void onPeerAck(String taskId, int requestId, int errorCode) {
            failWithCode(3, errorCode);
        }


        @Override
        public void onPeerError(String taskId, int requestId) {
            this.postCallback((callback) -> ((IOneHopShareCallback) callback).onSendFileSuccess());
        }

        @Override
        public void onSendStart(int requestId) {
            //ignore
        }

        /**
         * The fail-and-finish task is queued before release tears down the service state.
         */
        @Override
        public void onSessionError(int errorCode) {
            MiShareLogger.debug("OneHopShareService", "onPreConnectedError：" + errorCode);
            this.postCallback((callback) -> notifyFailAndFinish(errorCode, (IOneHopShareCallback) callback));
            OneHopShareService.this.release();
        }

        /**
         * Called from registerCallback; it readies the helper so that postCallback tasks can run.
         */
        public void onUiReady() {
            MiShareLogger.info("OneHopShareService", "onRegisterUiCallback");
            mCallbackHelper.ready();
        }

        public void onSendFileSelected() {
            this.postCallback((callback) -> ((IOneHopShareCallback) callback).onUiCancel());
        }

        @Override
        public void onSendProgress(int requestId, int progress) {
            this.postCallback((callback) -> notifyFileVerified(progress, (IOneHopShareCallback) callback));
        }

        /**
         * Called from unregisterCallback for the session mapped to that callback's binder.
         */
        public void unregisterUiCallback() {
            MiShareLogger.info("OneHopShareService", "onUnRegisterUiCallback");
            this.mCallbackHelper.clear();
        }

        @Override
        public void onDefault() {
            this.postCallback((callback) -> ((IOneHopShareCallback) callback).onShowWaitingAp());
        }

        /**
         * Marks the session closed, queues onFinish(false) and releases the service. If no UI has
         * readied the helper yet, the helper is cleared: after release, mSession no longer points
         * to this session, so registerCallback can never ready it.
         */
        @Override
        public void onSessionStopped() {
            this.mClosed = true;
            MiShareLogger.debug("OneHopShareService", "onChannelClosed ");
            this.postCallback((callback) -> notifyFinish((IOneHopShareCallback) callback));
            OneHopShareService.this.release();
            if (!this.mCallbackHelper.isReady()) {
                this.mCallbackHelper.clear();
            }
        }

        @Override
        public void onFilesReceived(int requestId, List fileInfos, long totalSize, List thumbInfos, TapRecvData recvData, boolean isRelativeScene) {
            // Nothing is delivered when the file list is empty and there is no receive data.
            // Otherwise the dispatch is queued directly on mCallbackHelper.
            if (!fileInfos.isEmpty() || recvData != null) {
                mCallbackHelper.runWhenReady(() -> this.dispatchReceiveFile(fileInfos, totalSize, thumbInfos, recvData, isRelativeScene));
            }

        }

        @Override
        public boolean isActive() {
            return this.mTransforming;
        }

        @Override
        public void onBackgroundWait() {
            this.postCallback((callback) -> ((IOneHopShareCallback) callback).onBackgroundWait());
        }

        @Override
        public void onConnected(RemoteDevice device, boolean isAdvanceChannel) {
            // The flag is set before anything is posted, so a release reported after this point
            // uses type 2.
            connected = true;
            MiShareLogger.debug("OneHopShareService", "onChannelCreate, device=" + device);
            this.postCallback((callback) -> notifyConnected(device, isAdvanceChannel, (IOneHopShareCallback) callback));
        }

        @Override
        public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List thumbs) {
            this.postCallback((callback) -> notifyThumbsReady(hasData, notifyEnabled, thumbs, (IOneHopShareCallback) callback));
            MiShareLogger.info("OneHopShareService", "onSendFileReady:isFilesReady=" + hasData);
        }

        @Override
        public void onSessionChanged(int receiveLeft, int sendSessionCount) {
            this.postCallback((callback) -> notifySessionChanged(receiveLeft, sendSessionCount, (IOneHopShareCallback) callback));
        }

        /**
         * Only the total size, the file list and the send data reach the UI; requestId and
         * thumbInfos are not passed on.
         */
        @Override
        public void onFilesPrepared(int requestId, List thumbInfos, List fileInfos,
                                    long totalSize, TapSendData sendData) {
            this.postCallback((callback) -> notifySendFileInfoReady(totalSize, fileInfos, sendData, (IOneHopShareCallback) callback));
        }

        /**
         * index and count are dropped. Progress is broadcast at once rather than queued, so it
         * reaches only callbacks that are already registered.
         */
        @Override
        public void onReceiveInfo(int requestId, String path, String mimeType,
                                  int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
            RemoteTask task = (callback) -> {
                OneHopShareService.OneHopShareSession.notifyReceiveProgress(path,
                        mimeType, fileSize, transferredSize, totalSize, totalTransferred, (IOneHopShareCallback) callback);
            };
            this.dispatchToCallbacks(task);
        }

        @Override
        public void onPeerStatus(String taskId, int requestId, int reason) {
            failWithCode(3, reason);
        }

        /**
         * Launches OneHopTransformActivity unless the session has already stopped. NEW_TASK is
         * required because the activity is started from a service context, and SINGLE_TOP reuses
         * an instance already on top instead of stacking a second one. If the compat helper
         * returns null, the launch uses default options.
         */
        @Override
        public void setActive(boolean isSendSide) {
            if (this.mClosed) {
                MiShareLogger.info("OneHopShareService", "connectionClosed ignore startTransformActivity");
            } else {
                this.mTransforming = true;
                Bundle extra = new Bundle();
                // isSendSide says whether this side is sending. The activity reads it from the
                // "is_send_side" extra.
                extra.putBoolean("is_send_side", isSendSide);
                MiShareLogger.info("OneHopShareService", "startTransformActivity, isSendSide=" + isSendSide);
                Intent in = new Intent();
                in.setClass(OneHopShareService.this, OneHopTransformActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                in.putExtras(extra);
                ActivityOptions compat = ActivityOptionsCompat.makeCustomAnimation(
                        OneHopShareService.this, 0, 0);
                Bundle options = compat == null ? null : compat.toBundle();
                OneHopShareService.this.startActivity(in, options);
            }
        }

        /**
         * Broadcast at once, like receive progress; taskId and requestId are not passed on.
         */
        @Override
        public void onPeerProgress(String taskId, int requestId, long sent, long total) {
            RemoteTask task = (callback) -> {
                notifySendProgress(sent, total, (IOneHopShareCallback) callback);
            };
            this.dispatchToCallbacks(task);
        }

        @Override
        public void onConnecting(String sessionId, RemoteDevice device) {
            //ignore
        }

        @Override
        public void onDataReceived(int requestId, TapRecvData recvData) {
            MiShareLogger.debug("OneHopShareService", "onReceiveComplete ");
            this.postCallback((callback) -> notifyReceiveFileSuccess(recvData, (IOneHopShareCallback) callback));
        }
    }
}
