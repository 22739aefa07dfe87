/*
 * Runs OneHop sharing over NetBus as a singleton that initialises only when the near-share setting
 * is on and isOneHopSupported passes. Discovery for a target device first checks the NetBus cache
 * on a scan worker, then scans. Listeners are resolved by an id and medium-mask match, or by one
 * shared 10 s timeout. CachingDiscovery holds found devices for 100 ms before reporting them to
 * OneHopShareService and the share dispatcher. Share-state changes pass through a main-looper
 * handler and TapBlockWindow, which can hold them for up to 5 s. destroy tears everything down,
 * and initOneHop rebuilds it after a setting change or binder death.
 */
package app.lyra;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.GlobalEnvMonitor;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.nfcshare.service.OneHopShareService;
import com.xiaomi.continuity.netbus.DeathRecipient;
import com.xiaomi.continuity.netbus.DeviceFilter;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.netbus.DevicePositionInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;
import com.xiaomi.continuity.netbus.DiscoveryOptions;
import com.xiaomi.continuity.netbus.MediumType;
import com.xiaomi.continuity.netbus.NetBusManager;

import app.mishare.util.MiuiOsVersion;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;
import app.util2.RegionUtil;
import app.util2.TapShareSupportDeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coordinates OneHop sharing over NetBus: advertising, discovery, cached device lookup and share
 * state changes.
 */
public class OneHopShareManager implements ShareStateCallback,
        GlobalEnvMonitor.ScreenStateListener,
        DeathRecipient,
        ShareDisableManager.ShareModule {

    private static final String TAG = "OneHopShare";

    /**
     * Message codes for handler. Every TapBlockWindow method is reached through these messages
     * or from destroy, so its fields change on the main looper thread.
     */
    private static final int MSG_STOP_DISCOVER = 1;
    private static final int MSG_STOP_ADVERTISING = 2;
    private static final int MSG_NOTIFY_DEVICE = 4;
    private static final int MSG_NOTIFY_CACHED_DEVICES = 5;
    private static final int MSG_ENTER_SHARE_STATE = 7;
    private static final int MSG_PRE_ENTER_SHARE_STATE = 8;
    /**
     * Posted 5 s after a block window opens; handling it releases the window and runs any held
     * share-state change.
     */
    private static final int MSG_PRE_ENTER_SHARE_STATE_TIMEOUT = 9;

    /**
     * Each startAdvertisingWithTimeout call stops that advertiser 35 s later unless a later call
     * replaces the timer.
     */
    private static final long TIMEOUT_ADVERTISING_MS = 35000L;
    /**
     * Shared by all discover listeners: every startDiscover call restarts one 10 s timer, after
     * which unmatched listeners time out and the scan stops.
     */
    private static final long TIMEOUT_DISCOVERY_MS = 10000L;
    private static final long TIMEOUT_PRE_SHARE_MS = 5000L;

    /**
     * Returned by getInstanceIfSupported on unsupported devices; it has only the interface's empty
     * default methods, so calls on it do nothing.
     */
    private static final ShareStateCallback noOpCallback = new ShareStateCallback() {
    };

    /**
     * Created lazily by getInstance with the application context and never cleared; isInstanceBusy
     * reads it without creating it.
     */
    private static OneHopShareManager instance;
    /**
     * Runs on the main looper, so timeouts, cached-device flushes, share-state changes and
     * block-window changes all execute on one thread in posting order; destroy clears its whole
     * queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MiShareLogger.debug(TAG, "handleMessage, msg=" + msg.what);
            switch (msg.what) {
                case MSG_STOP_DISCOVER:
                    onDiscoveryTimeout();
                    break;
                case MSG_STOP_ADVERTISING:
                    // msg.obj is the Boolean boxed by startAdvertisingWithTimeout and chooses
                    // which advertiser to stop.
                    stopAdvertisingFor((Boolean) msg.obj);
                    break;
                case MSG_NOTIFY_DEVICE:
                    channelCallbackRelay.onDeviceLost((RemoteDevice) msg.obj);
                    break;
                case MSG_NOTIFY_CACHED_DEVICES:
                    cachingDiscovery.notifyAllCachedDevices();
                    break;
                case MSG_ENTER_SHARE_STATE:
                    // msg.obj is the Integer share status; exitShareState sends 0, which
                    // TapBlockWindow treats as exit.
                    tapBlockWindow.requestChangeShareState((Integer) msg.obj);
                    break;
                case MSG_PRE_ENTER_SHARE_STATE:
                    tapBlockWindow.requestBlockWindow();
                    break;
                case MSG_PRE_ENTER_SHARE_STATE_TIMEOUT:
                    tapBlockWindow.releaseBlockWindow();
                    break;
                default:
                    break;
            }
        }
    };
    private final NfcShareController shareDispatcher;
    private final DeviceCallbackRelay channelCallbackRelay;
    private final LyraL1Advertising miAdvertiser;
    private final CachingDiscovery cachingDiscovery;
    private final LyraL1Advertising appleAdvertiser;
    private final Context context;
    private final NetBusManager netBusManager;
    private final SerialWorker executor;
    private final TapBlockWindow tapBlockWindow;
    /**
     * Passed to every sub-component so they share one busy state; resetOnBinderDied forces it back
     * to false after destroy.
     */
    private final AtomicBoolean busyFlag = new AtomicBoolean(false);
    private final BaseLyraDiscover miDiscovery;
    /**
     * The same service id goes to every NetBus component and is used for the primary cache lookup
     * and for device conversion.
     */
    private final String serviceId = "00370E2E";
    /**
     * Listeners that have not yet received a matching device.
     */
    private final List<DiscoverListener> discoverListeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners to be cleared on discovery timeout.
     */
    private final Set<DiscoverListener> pendingListeners = new CopyOnWriteArraySet<>();
    /**
     * Registered in the constructor and again in resetOnBinderDied; destroy does not unregister
     * it.
     */
    private final LyraServiceStarter nfcShareController;
    /**
     * Set by initOneHop and cleared at the end of destroy, so repeated initOneHop calls are
     * ignored until a teardown.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Builds every sub-component around the shared netBusManager, executor and busyFlag. It then
     * registers the service starter, initialises OneHop if it is enabled, and watches the
     * near-share setting. cachingDiscovery must exist before shareDispatcher and miDiscovery,
     * because both receive its getRegistered() result. tapBlockWindow is assigned last, so nothing
     * that initOneHop or registerStateObserver runs synchronously may use it.
     */
    private OneHopShareManager(Context appCtx) {
        this.context = appCtx;
        netBusManager = NetBusManager.getInstance(context);
        executor = new SerialWorker("OneHopShare");
        channelCallbackRelay = new DeviceCallbackRelay();
        nfcShareController = new LyraServiceStarter(serviceId, netBusManager, executor, busyFlag);
        cachingDiscovery =
                new CachingDiscovery(serviceId, channelCallbackRelay, netBusManager, executor, busyFlag);
        shareDispatcher =
                new NfcShareController(
                        context,
                        netBusManager,
                        busyFlag,
                        cachingDiscovery.getRegistered(),
                        executor,
                        serviceId);
        // Advertises an empty payload over merged BLE_APPLE and MDNS; chosen when isLteShare is
        // true.
        appleAdvertiser =
                new LyraL1Advertising(
                        serviceId, netBusManager, busyFlag, executor) {
                    @Override
                    protected byte[] getAdvertisingData() {
                        return new byte[0];
                    }

                    @Override
                    protected int getMediumType() {
                        return MediumType.mergeType(MediumType.BLE_APPLE, MediumType.MDNS);
                    }
                };
        // Advertises the service bits built from the app context over MDNS plus BLE; chosen when
        // isLteShare is false.
        miAdvertiser =
                new LyraL1Advertising(
                        serviceId, netBusManager, busyFlag, executor) {
                    @Override
                    protected byte[] getAdvertisingData() {
                        return LyraL1Advertising.buildServiceBits(appCtx);
                    }

                    @Override
                    protected int getMediumType() {
                        return MediumType.mergeType(MediumType.MDNS, MediumType.BLE);
                    }
                };
        // Scans for NORMAL discovery data over MDNS plus BLE; its medium type also filters cache
        // lookups in updateDeviceFromCache.
        miDiscovery =
                new BaseLyraDiscover(
                        serviceId,
                        netBusManager,
                        busyFlag,
                        cachingDiscovery.getRegistered(),
                        executor) {

                    @Override
                    protected DiscoveryOptions.DiscoveryDataType getDataType() {
                        return DiscoveryOptions.DiscoveryDataType.NORMAL;
                    }

                    @Override
                    protected int getMediumType() {
                        return MediumType.mergeType(MediumType.MDNS, MediumType.BLE);
                    }
                };
        nfcShareController.register();
        initOneHop();
        registerStateObserver();
        tapBlockWindow = new TapBlockWindow();
    }

    /**
     * Field initializers run before the constructor body, so this worker exists even though it is
     * declared after the constructor. It runs cache lookups off the caller's thread, because
     * getDeviceList can block.
     */
    private final SerialWorker scanExecutor = new SerialWorker("LyraTouchShareScan");

    /**
     * Matches only when the device id equals the listener's target id and the listener's medium
     * mask shares at least one bit with the device's key_discovery_medium_type extra. For example,
     * a listener with the default BLE|MDNS mask matches a device found only over BLE. On a match
     * the listener is told first, then the relay reports the device as updated; the boolean drives
     * removeIf.
     */
    private boolean tryMatchDevice(RemoteDevice device, DiscoverListener listener) {
        if (device.getDeviceId() != null && device.getDeviceId().equals(listener.getTargetId())) {
            boolean acceptable =
                    (listener.getMediumType() &
                            device.getExtras().getInt("key_discovery_medium_type")) > 0;
            if (acceptable) {
                MiShareLogger.debug(TAG, "addOrUpdateDevice, found target device for " + listener);
                listener.onDeviceMatched(device);
                channelCallbackRelay.notifyDeviceUpdated(device);
                return true;
            } else {
                MiShareLogger.debug(
                        TAG,
                        "addOrUpdateDevice, ignore not match device, discMediumType=" +
                                device.getExtras().getInt("key_discovery_medium_type"));
                return false;
            }
        }
        return false;
    }

    /**
     * Runs on scanExecutor. A cache lookup happens only when this device's own uid hash is valid.
     * The second lookup, with another service filter, runs only if some listener is still
     * unmatched after the first. The listener then joins pendingListeners, and a scan starts
     * unless every listener was already matched from cache.
     */
    private void discoverFromCache(DiscoverListener listener) {
        if (LyraManager.isValidUid(LyraManager.fetchMyUidHash())) {
            String targetId = listener.getTargetId();
            updateDeviceFromCache(targetId, serviceId);
            if (!discoverListeners.isEmpty()) {
                updateDeviceFromCache(targetId, "00270525");
            }
        }

        pendingListeners.add(listener);

        checkToStartDiscover();
    }

    /**
     * Each listener that tryMatchDevice accepts is notified and dropped, so one device can satisfy
     * several listeners waiting for the same id.
     */
    private void removeMatchedListeners(RemoteDevice device) {
        if (!discoverListeners.isEmpty()) {
            discoverListeners.removeIf(listener -> tryMatchDevice(device, listener));
        }
    }

    /**
     * Handles MSG_STOP_ADVERTISING on the main looper; true stops appleAdvertiser and false stops
     * miAdvertiser.
     */
    private void stopAdvertisingFor(boolean isLteShare) {
        LyraL1Advertising adv = isLteShare ? appleAdvertiser : miAdvertiser;
        adv.stopAdvertising();
    }

    /**
     * Unmatched listeners get onDiscoveryTimeout before both listener collections are cleared.
     * Devices reported during the scan are announced lost only when stopDiscover returns true.
     * destroy also calls this, so teardown times out any waiting listeners.
     */
    private void onDiscoveryTimeout() {
        MiShareLogger.info(
                TAG,
                "onDiscoveryTimeout|stop discover scanSize="
                        + discoverListeners.size()
                        + ", keep scan Size="
                        + pendingListeners.size());
        if (!discoverListeners.isEmpty()) {
            discoverListeners.forEach(DiscoverListener::onDiscoveryTimeout);
            discoverListeners.clear();
        }
        pendingListeners.clear();
        if (miDiscovery.stopDiscover()) {
            channelCallbackRelay.notifyStopDiscoverLost();
        }
    }

    /**
     * Skips the scan when every listener is already matched, for instance after a cache hit in
     * discoverFromCache.
     */
    private void checkToStartDiscover() {
        if (discoverListeners.isEmpty()) {
            MiShareLogger.warn(TAG, "checkToStartDiscover, no listener, ignore");
            return;
        }
        MiShareLogger.debug(TAG, "checkToStartDiscover go now.");
        miDiscovery.startDiscover(2);
    }

    /**
     * The observer is bound to handler, so its callbacks run on the main looper. Turning the
     * near-share setting on runs initOneHop and stops any share status; turning it off runs
     * destroy. The one-argument onChange forwards with a null uri, so both forms behave the same.
     */
    private void registerStateObserver() {
        MiShareLogger.debug(TAG, "registerOneHopStateObserver");
        Context applicationContext = MiShareApplication.getInstance().getApplicationContext();
        ContentResolver resolver = applicationContext.getContentResolver();
        if (resolver != null) {
            ContentObserver observer =
                    new ContentObserver(handler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            onChange(selfChange, null);
                        }

                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            boolean enabled = SettingsUtils.isNearShareEnabled(applicationContext);
                            MiShareLogger.info(
                                    TAG,
                                    "onChange, selfChange="
                                            + selfChange
                                            + ", uri="
                                            + uri
                                            + ", isOneHopEnable="
                                            + enabled);
                            if (enabled) {
                                initOneHop();
                                OneHopInteraction.getInstance().stopShareStatus();
                            } else {
                                destroy();
                            }
                        }
                    };
            resolver.registerContentObserver(SettingsUtils.getNearShareUri(), false, observer);
        } else {
            MiShareLogger.debug(TAG, "registerOneHopStateObserver, but resolver is null");
        }
    }

    /**
     * Four gates must all pass: OneHop support, TapShareSupportDeviceUtil reporting the device
     * supported or the feature enabled, a supported region, and an SDK level above
     * VANILLA_ICE_CREAM. Only then does the OS version check decide the result.
     */
    public static boolean isOneHopSupported() {
        if (LyraManager.isSupportOneHop()
                && (TapShareSupportDeviceUtil.isDeviceSupported()
                || TapShareSupportDeviceUtil.isTapShareFeatureEnabled())
                && RegionUtil.isRegionSupported()
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return MiuiOsVersion.isOsVersionAtLeastThree();
        }
        return false;
    }

    // Looks up the target device in the NetBus cache and hands it to the waiting listeners.
    private void updateDeviceFromCache(String deviceId, String serviceIdFilter) {
        MiShareLogger.info(
                TAG, "findByCache|deviceId=" + deviceId + ", serviceId=" + serviceIdFilter);
        // Filtered by miDiscovery's medium type, so cached devices seen only on other media are
        // ignored.
        List<DeviceInfo> deviceList =
                getDeviceList(serviceIdFilter, miDiscovery.getMediumType());
        if (deviceList != null && !deviceList.isEmpty()) {
            MiShareLogger.debug(TAG, "getAllDeviceList end, deviceCount: " + deviceList.size());
            for (DeviceInfo deviceInfo : deviceList) {
                String uid = deviceInfo.getUidHash();
                // Entries with an invalid uid hash are skipped. The first valid entry with the
                // target id is converted with this manager's serviceId, whatever filter was
                // queried, and offered to all waiting listeners; that ends the search.
                if (LyraManager.isValidUid(uid) && deviceId.equals(deviceInfo.getDeviceId())) {
                    RemoteDevice remoteDevice = RemoteDeviceTransformer.fromDeviceInfo(deviceInfo, serviceId);
                    MiShareLogger.debug(TAG, "update device to list from cache, uid=" + uid);
                    removeMatchedListeners(remoteDevice);
                    return;
                }
            }
        }
    }

    /**
     * Queries the NetBus device cache for devices matching the given service and medium type.
     */
    private List<DeviceInfo> getDeviceList(String serviceId, int mediumType) {
        // Blocks the calling thread for at most 100 ms; the caller treats a null or empty list as
        // a cache miss. In the shown code it is reached only from scanExecutor.
        return DeviceManager.getInstance(context.getApplicationContext())
                .getDeviceList(serviceId, new DeviceFilter.Builder()
                        .filterMediumTypes(mediumType)
                        .build())
                .await(100L)
                .getData();
    }

    /**
     * Double-checked creation uses the application context, so the singleton holds no Activity.
     * Every call also runs initOneHop, which does nothing if OneHop is already initialised or not
     * enabled. Callers can therefore use this to retry initialisation after the setting changes.
     */
    public static OneHopShareManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OneHopShareManager.class) {
                if (instance == null) {
                    instance =
                            new OneHopShareManager(
                                    context.getApplicationContext());
                }
            }
        }
        instance.initOneHop();
        return instance;
    }

    /**
     * Lets callers invoke share-state methods unconditionally: unsupported devices get
     * noOpCallback and never create the singleton.
     */
    public static ShareStateCallback getInstanceIfSupported(Context context) {
        if (isOneHopSupported()) {
            return getInstance(context);
        }
        return noOpCallback;
    }

    // ==============================================================================================
    // Lifecycle methods
    // ==============================================================================================

    private void initOneHop() {
        // Returns early when already initialised, and again when the setting is off or the device
        // is unsupported. The flag is set only after both checks, so a refused init can be retried
        // later.
        if (initialized.get()) {
            MiShareLogger.info(TAG, "ignore duplicate init request");
            return;
        }
        if (!isOneHopEnabled(MiShareApplication.getInstance())) {
            return;
        }
        MiShareLogger.info(TAG, "init OneHop");
        initialized.set(true);
        // Each registration here is undone in destroy, which lets the pair run again after a
        // teardown.
        cachingDiscovery.register();
        GlobalEnvMonitor.getInstance().addListener(this);
        netBusManager.registerDeathRecipient(this);
        shareDispatcher.refreshNfcStatus();
        ShareDisableManager.getInstance().addModule(this);
    }

    /**
     * True only when the near-share setting is on and isOneHopSupported also passes; the setting
     * is checked first.
     */
    public static boolean isOneHopEnabled(Context context) {
        if (SettingsUtils.isNearShareEnabled(context)) {
            return isOneHopSupported();
        }
        return false;
    }

    /**
     * Checks whether a OneHop interaction is currently in progress.
     *
     * @return true if active; false otherwise
     */
    public static boolean isInstanceBusy() {
        // Reads the static field without creating the singleton, so it returns false before any
        // getInstance call.
        OneHopShareManager oneHopShareManager = OneHopShareManager.instance;
        return oneHopShareManager != null && oneHopShareManager.isBusy();
    }

    /**
     * Runs on the main looper via binderDied. destroy clears the initialized flag, so initOneHop
     * can run again. busyFlag is reset so no sub-component stays marked busy from before the
     * death, and the service starter is registered again.
     */
    private void resetOnBinderDied() {
        destroy();
        busyFlag.set(false);

        nfcShareController.register();
        initOneHop();
    }

    /**
     * Reports every device recorded by onChannelCreated as lost, then forgets them.
     */
    public void notifyAllChannelDisconnected() {
        MiShareLogger.info(TAG, "notifyAllChannelDisconnected");
        channelCallbackRelay.notifyAllChannelsLost();
    }

    public void onChannelCreated(RemoteDevice device) {
        MiShareLogger.info(TAG, "update device to list when channel created");
        channelCallbackRelay.addChannelDevice(device);
    }

    public void onStaticDeviceFound(String serviceId, DeviceInfo deviceInfo) {
        MiShareLogger.debug(
                TAG,
                "notifyStaticDeviceFound, serviceId="
                        + serviceId
                        + ", deviceInfo="
                        + deviceInfo);
        // Passes true as the third argument, whereas info-change events from CachingDiscovery pass
        // false.
        shareDispatcher.notifyDeviceFound(serviceId, deviceInfo, true);
    }

    public void onStaticReceiveData(String serviceId, String deviceId, DiscoveryData discoveryData) {
        MiShareLogger.debug(
                TAG,
                "notifyStaticReceiveData, serviceId="
                        + serviceId
                        + ", deviceId="
                        + deviceId
                        + " , discoveryData="
                        + discoveryData);
        shareDispatcher.onReceiveData(serviceId, deviceId, discoveryData);
    }

    /**
     * Posts the release so TapBlockWindow state changes only on the main looper; isEnabled returns
     * true, so the message is always sent.
     */
    public void releaseBlockWindow() {
        MiShareLogger.info(TAG, "releaseBlockWindow");
        if (tapBlockWindow.isEnabled()) {
            handler.sendEmptyMessage(MSG_PRE_ENTER_SHARE_STATE_TIMEOUT);
        }
    }

    /**
     * Only phone devices open the block window; the request is posted, and TapBlockWindow ignores
     * it if a window is already open.
     */
    public void requestBlockWindow(RemoteDevice device) {
        MiShareLogger.info(TAG, "requestBlockWindow, device type = " + DeviceUtil.getDeviceType(device));
        if (tapBlockWindow.isEnabled() && DeviceUtil.isPhoneDevice(device)) {
            handler.sendEmptyMessage(MSG_PRE_ENTER_SHARE_STATE);
        }
    }

    /**
     * Removing earlier MSG_STOP_ADVERTISING messages keeps one stop timer. Because both
     * advertisers use that code, a pending stop for the other advertiser is dropped too. The timer
     * is set before advertising starts.
     */
    public void startAdvertisingWithTimeout(boolean isLteShare) {
        MiShareLogger.debug(TAG, "startAdvertisingWithTimeout");
        handler.removeMessages(MSG_STOP_ADVERTISING);
        Message msg = Message.obtain(handler, MSG_STOP_ADVERTISING, isLteShare);
        handler.sendMessageDelayed(msg, TIMEOUT_ADVERTISING_MS);
        LyraL1Advertising adv = isLteShare ? appleAdvertiser : miAdvertiser;
        adv.startAdvertising(2);
    }

    /**
     * Every call restarts the shared 10 s timeout and adds the listener to discoverListeners
     * before any lookup, so a cache hit can remove it. With allowCache, the cache check and the
     * scan start run on scanExecutor; otherwise the scan starts on the calling thread.
     */
    public void startDiscover(DiscoverListener listener, boolean allowCache) {
        MiShareLogger.debug(
                TAG,
                "startDiscover| listener="
                        + listener
                        + ", targetId="
                        + listener.getTargetId()
                        + ", useCache="
                        + allowCache);
        handler.removeMessages(MSG_STOP_DISCOVER);
        handler.sendEmptyMessageDelayed(MSG_STOP_DISCOVER, TIMEOUT_DISCOVERY_MS);
        discoverListeners.add(listener);

        if (allowCache) {
            scanExecutor.post(() -> discoverFromCache(listener));
        } else {
            pendingListeners.add(listener);
            checkToStartDiscover();
        }
    }

    /**
     * Stops at once but leaves any queued MSG_STOP_ADVERTISING in place; when it fires it stops
     * the chosen advertiser again.
     */
    public void stopAdvertising(boolean isLteShare) {
        MiShareLogger.debug(TAG, "stopAdvertising");
        LyraL1Advertising adv = isLteShare ? appleAdvertiser : miAdvertiser;
        adv.stopAdvertising();
    }

    /**
     * Stops the scan only when the given listener was pending and was the last one. The timeout is
     * cancelled and updated devices are reported lost only if stopDiscover returns true.
     */
    public void tryStopDiscover(DiscoverListener listener) {
        MiShareLogger.info(TAG, "tryStopDiscover:" + pendingListeners.size());
        if (pendingListeners.remove(listener)) {
            if (pendingListeners.isEmpty() && miDiscovery.stopDiscover()) {
                MiShareLogger.info(TAG, "stopDiscover end");
                handler.removeMessages(MSG_STOP_DISCOVER);
                channelCallbackRelay.notifyStopDiscoverLost();
            }
        }
    }

    @Override
    public void onScreenStateChanged(boolean isScreenOn) {
        shareDispatcher.onScreenStateChanged(isScreenOn);
    }

    @Override
    public void setDeviceCallback(DeviceListener callback) {
        channelCallbackRelay.setCallback(callback);
    }

    @Override
    public void binderDied() {
        MiShareLogger.warn(TAG, "lyra binderDied");
        // Posted so the reset runs on the main looper, alongside every other state change.
        handler.post(() -> resetOnBinderDied());
    }

    // ==============================================================================================
    // ShareStateCallback interface
    // ==============================================================================================

    @Override
    public void exitShareState() {
        MiShareLogger.info(TAG, "exitShareState");
        // Reuses the enter message with status 0, which TapBlockWindow treats as exit, so enter
        // and exit requests keep their order in one queue.
        Message msg = Message.obtain(handler, MSG_ENTER_SHARE_STATE, 0);
        handler.sendMessage(msg);
    }

    @Override
    public void enterShareState(int type) {
        MiShareLogger.info(TAG, "enterShareState, triggerStatus=" + type);
        Message msg = Message.obtain(handler, MSG_ENTER_SHARE_STATE, type);
        handler.sendMessage(msg);
    }

    /**
     * Aggregates busy flags from all sub-controllers (NFC, advertising, discovery, interaction).
     */
    @Override
    public boolean isBusy() {
        boolean nfcShare = shareDispatcher.isBusy();
        boolean lteAdv = appleAdvertiser.isAdvertising();
        boolean miAdv = miAdvertiser.isAdvertising();
        boolean miDisc = miDiscovery.isDiscovering();
        boolean interacting = OneHopInteraction.getInstance().isSessionActive();
        MiShareLogger.debug(
                TAG,
                "isBusy| nfc_share:"
                        + nfcShare
                        + ", apple_adv:"
                        + lteAdv
                        + ", mi_adv:"
                        + miAdv
                        + ", mi_disc:"
                        + miDisc
                        + ", sharing:"
                        + interacting);
        return nfcShare | lteAdv | miAdv | miDisc | interacting;
    }

    /**
     * Tears down all Lyra resources and resets internal state.
     */
    public void destroy() {
        MiShareLogger.info(TAG, "destroy");
        OneHopInteraction.getInstance().releaseLogger();
        GlobalEnvMonitor.getInstance().removeListener(this);
        // Drops all queued messages first: advertising, discovery and block-window timers, plus
        // any share-state change not yet handled.
        handler.removeCallbacksAndMessages(null);
        // Runs any share-state change held by an open block window before shareDispatcher is
        // destroyed below.
        tapBlockWindow.releaseBlockWindow();
        // Gives waiting discover listeners their timeout callback and stops an active scan.
        onDiscoveryTimeout();
        cachingDiscovery.unregister();
        appleAdvertiser.destroy();
        miAdvertiser.destroy();
        miDiscovery.stopIfActive();
        shareDispatcher.destroy();
        netBusManager.unregisterDeathRecipient(this);
        ShareDisableManager.getInstance().removeModule(this);
        // Cleared last, so initOneHop, called from the settings observer, resetOnBinderDied or
        // getInstance, can build everything again.
        initialized.set(false);
    }

    /**
     * Defers share state changes while the block window is open; the pending change runs when
     * the window is released or times out.
     */
    private class TapBlockWindow {
        /**
         * True while share-state changes are held; only releaseBlockWindow resets it.
         */
        private boolean blockWindowOn = false;
        /**
         * Set when an exit arrives inside the window; executePendingTask runs the exit before any
         * held enter.
         */
        private boolean cancelRequested = false;
        /**
         * A held enter status: only values above 0 are applied, and -1 marks nothing pending after
         * a run or an exit.
         */
        private int pendingShareStatus;

        /**
         * Exit runs before enter. So exit then enter(3) inside one window ends with exitShareState
         * then enterShareState(3), while enter(3) then exit leaves status -1 and only the exit
         * runs.
         */
        private void executePendingTask() {
            MiShareLogger.info(
                    TAG,
                    "TapBlockWindow.executePendingTask| hasCancel="
                            + cancelRequested
                            + ", lastConfig="
                            + pendingShareStatus);
            if (cancelRequested) {
                shareDispatcher.exitShareState();
                cancelRequested = false;
            }
            if (pendingShareStatus > 0) {
                shareDispatcher.enterShareState(pendingShareStatus);
                pendingShareStatus = -1;
            }
        }

        private boolean isEnabled() {
            return true;
        }

        /**
         * Cancels the 5 s timeout so the stale timer cannot close a window opened later, runs held
         * work, then lets requests pass straight through.
         */
        private void releaseBlockWindow() {
            MiShareLogger.info(
                    TAG, "TapBlockWindow.releaseBlockWindow, isOn=" + blockWindowOn);
            if (blockWindowOn) {
                handler.removeMessages(MSG_PRE_ENTER_SHARE_STATE_TIMEOUT);
                executePendingTask();
                blockWindowOn = false;
            }
        }

        /**
         * A second request while the window is open neither extends nor restarts the 5 s timeout.
         */
        private void requestBlockWindow() {
            MiShareLogger.info(
                    TAG, "TapBlockWindow.requestBlockWindow, isOn=" + blockWindowOn);
            if (!blockWindowOn) {
                blockWindowOn = true;
                handler.sendEmptyMessageDelayed(
                        MSG_PRE_ENTER_SHARE_STATE_TIMEOUT, TIMEOUT_PRE_SHARE_MS);
            }
        }

        /**
         * Inside the window the latest request wins, except that an exit is remembered separately.
         * Outside it, 0 goes to exitShareState and any other value, negative included, goes to
         * enterShareState.
         */
        private void requestChangeShareState(int targetShareStatus) {
            MiShareLogger.info(
                    TAG,
                    "TapBlockWindow.requestChangeShareState| targetShareStatus="
                            + targetShareStatus
                            + ", isBlockWindowOn="
                            + blockWindowOn);
            if (blockWindowOn) {
                if (targetShareStatus == 0) {
                    cancelRequested = true;
                    targetShareStatus = -1;
                }
                pendingShareStatus = targetShareStatus;
            } else if (targetShareStatus == 0) {
                shareDispatcher.exitShareState();
            } else {
                shareDispatcher.enterShareState(targetShareStatus);
            }
        }
    }

    /**
     * Receives onDeviceMatched once its target id is found with an overlapping medium mask, or
     * onDiscoveryTimeout if the shared timer fires first.
     */
    public interface DiscoverListener {
        String getTargetId();

        void onDiscoveryTimeout();

        void onDeviceMatched(RemoteDevice remoteDevice);

        /**
         * Bitmask compared with the device's discovery medium type in tryMatchDevice; the default
         * accepts BLE or MDNS.
         */
        default int getMediumType() {
            return MediumType.mergeType(MediumType.BLE, MediumType.MDNS);
        }
    }

    // Relays device events to the registered callback and remembers the reported devices.
    private class DeviceCallbackRelay implements DeviceListener {
        /**
         * Devices passed to onDeviceUpdated; all are reported lost and cleared when a scan stop
         * succeeds. Duplicates are kept, so a device updated twice is reported lost twice.
         */
        private final ArrayList<RemoteDevice> updatedDevices = new ArrayList<>();
        /**
         * Devices from onChannelCreated, reported lost together by notifyAllChannelsLost.
         */
        private final ArrayList<RemoteDevice> channelDevices = new ArrayList<>();
        /**
         * Set through setDeviceCallback; while it is null, notifications are dropped, not queued.
         */
        private DeviceListener callback;

        @Override
        public void onDeviceLost(RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG, "onDeviceLost, device=" + remoteDevice);
            notifyLost(remoteDevice);
        }

        @Override
        public void onDeviceUpdated(RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG, "onDeviceUpdate, device=" + remoteDevice);
            removeMatchedListeners(remoteDevice);
            updatedDevices.add(remoteDevice);
        }

        public void notifyAllChannelsLost() {
            for (RemoteDevice remoteDevice : channelDevices) {
                MiShareLogger.info(TAG, "allChannelDisconnected notify lost" + remoteDevice);
                notifyLost(remoteDevice);
            }
            channelDevices.clear();
        }

        private void notifyLost(RemoteDevice remoteDevice) {
            MiShareLogger.info(
                    TAG, "onDeviceLost no args, device=" + remoteDevice);
            if (callback != null) {
                callback.onDeviceLost(remoteDevice);
            }
        }

        /**
         * Reaches callback without recording the device, so devices matched from the cache are not
         * reported lost at scan stop.
         */
        public void notifyDeviceUpdated(RemoteDevice remoteDevice) {
            notifyUpdated(remoteDevice);
        }

        private void notifyUpdated(RemoteDevice remoteDevice) {
            if (callback != null) {
                callback.onDeviceUpdated(remoteDevice);
            }
        }

        public void addChannelDevice(RemoteDevice remoteDevice) {
            channelDevices.add(remoteDevice);
            notifyUpdated(remoteDevice);
        }

        public void setCallback(DeviceListener callback) {
            this.callback = callback;
        }

        public void notifyStopDiscoverLost() {
            for (RemoteDevice remoteDevice : updatedDevices) {
                MiShareLogger.info(TAG, "stopDiscover notify lost" + remoteDevice);
                notifyLost(remoteDevice);
            }
            updatedDevices.clear();
        }
    }

    // Holds found devices briefly, then reports them to the share service and the controller.
    private class CachingDiscovery extends DefaultDiscoveryListener {
        /**
         * Found devices waiting to be flushed, keyed by device id; a newer find for the same id
         * replaces the older entry.
         */
        private final ConcurrentHashMap<String, DeviceInfo> cachedDevices = new ConcurrentHashMap<>(1);

        public CachingDiscovery(String serviceId, DeviceListener channelCallbackRelay,
                NetBusManager netBusManager, SerialWorker executor, AtomicBoolean busyFlag) {
            super(serviceId, channelCallbackRelay, netBusManager, executor, busyFlag);
        }

        private void notifyCachedDevice(DeviceInfo deviceInfo) {
            // ConcurrentHashMap rejects null keys, so a null deviceInfo is turned into a non-null
            // id.
            notifyCachedFoundDevice(deviceInfo != null ? deviceInfo.getDeviceId() : "", null);
        }

        private void notifyCachedFoundDevice(String deviceId, DiscoveryData discoveryData) {
            // remove returns an entry at most once, so a device is flushed a single time even if a
            // timer flush and an event for it overlap. The dispatcher gets true only when the
            // device's medium types equal BLE_APPLE alone.
            DeviceInfo removed = cachedDevices.remove(deviceId);
            if (removed != null) {
                MiShareLogger.info(
                        TAG, "notifyCachedFoundDevice, deviceId=" + deviceId + ", deviceInfo=" + removed);
                notifyDynamicDiscoveryEvent(removed,
                        "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND", discoveryData);
                shareDispatcher.notifyDeviceFound(
                        serviceId,
                        removed,
                        removed.getDiscoveryMediumTypes() == MediumType.BLE_APPLE);
            }
        }

        private void notifyAllCachedDevices() {
            // ConcurrentHashMap allows removal while its key set is iterated, so each flush can
            // remove its own entry.
            for (String cachedDeviceId : cachedDevices.keySet()) {
                notifyCachedFoundDevice(cachedDeviceId, null);
            }
        }

        /**
         * Debounces: each new find restarts one 100 ms timer. Devices found at 0 ms and 60 ms are
         * both flushed at 160 ms, unless an event for one of them flushes it earlier.
         */
        private void cacheDevice(DeviceInfo deviceInfo) {
            cachedDevices.put(deviceInfo.getDeviceId(), deviceInfo);
            handler.removeMessages(MSG_NOTIFY_CACHED_DEVICES);
            handler.sendEmptyMessageDelayed(MSG_NOTIFY_CACHED_DEVICES, 100L);
        }

        private void notifyDynamicDiscoveryEvent(
                DeviceInfo deviceInfo, String action, DiscoveryData discoveryData) {
            MiShareLogger.info(
                    TAG,
                    "notifyDynamicDiscoveryEvent, deviceInfo:"
                            + deviceInfo
                            + ", action="
                            + action);
            // A null device is only logged; otherwise the service is started in the foreground
            // with the service id, the device and, if present, the discovery data.
            if (deviceInfo != null) {
                Intent service = new Intent(action);
                service.setClass(context, OneHopShareService.class);
                service.putExtra("need_foreground", true);
                service.putExtra("com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID", serviceId);
                service.putExtra("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO", deviceInfo);
                service.putExtra("dynamic_discovery", true);
                if (discoveryData != null) {
                    service.putExtra("remote_discovery_data", discoveryData);
                }
                context.startForegroundService(service);
                return;
            }
            MiShareLogger.info(TAG, "notifyDynamicDiscoveryEvent, ignore");
        }

        @Override
        public void onDeviceFound(String serviceId, DeviceInfo deviceInfo) {
            // The base class handles the find at once; only the service and dispatcher reports
            // wait for the cache flush.
            super.onDeviceFound(serviceId, deviceInfo);
            cacheDevice(deviceInfo);
        }

        @Override
        public void onDeviceInfoChanged(String serviceId, int eventType, DeviceInfo deviceInfo) {
            // Each later event first flushes the device's cached find, so receivers see found
            // before changed.
            notifyCachedDevice(deviceInfo);
            super.onDeviceInfoChanged(serviceId, eventType, deviceInfo);
            notifyDynamicDiscoveryEvent(deviceInfo,
                    "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_CHANGED", null);
            shareDispatcher.notifyDeviceFound(serviceId, deviceInfo, false);
        }

        @Override
        public void onDeviceLost(String serviceId, DeviceInfo deviceInfo) {
            // Flushing first means a device found and lost within 100 ms is still reported found
            // before lost.
            notifyCachedDevice(deviceInfo);
            super.onDeviceLost(serviceId, deviceInfo);
            shareDispatcher.notifyDeviceLost(serviceId, deviceInfo);
            notifyDynamicDiscoveryEvent(deviceInfo,
                    "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_LOST", null);
        }

        @Override
        public void onDevicePositionChanged(
                String serviceId, String deviceId, DevicePositionInfo devicePositionInfo) {
            // Flushes a cached find before the position update is passed on.
            notifyCachedFoundDevice(deviceId, null);
            super.onDevicePositionChanged(serviceId, deviceId, devicePositionInfo);
            shareDispatcher.onDevicePositionChanged(serviceId, deviceId, devicePositionInfo);
        }

        @Override
        public void onReceiveData(String serviceId, String deviceId, DiscoveryData discoveryData) {
            MiShareLogger.info(
                    TAG,
                    "onReceiveData, serviceId="
                            + serviceId
                            + ", deviceId="
                            + deviceId
                            + ", discoveryData="
                            + discoveryData);
            // The received data rides on the flushed found event. A device found at 0 ms that
            // sends data at 40 ms is reported found with that data at 40 ms; the data then goes to
            // the base class and the dispatcher.
            notifyCachedFoundDevice(deviceId, discoveryData);
            super.onReceiveData(serviceId, deviceId, discoveryData);
            shareDispatcher.onReceiveData(serviceId, deviceId, discoveryData);
        }

    }
}
