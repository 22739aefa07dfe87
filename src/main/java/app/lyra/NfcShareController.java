/*
 * Drives NFC share advertising from three inputs: whether the screen allows it (canEnable),
 * whether the distance detector reports availability (detectorActive), and the share level a
 * caller requests (expectNfcStatus). computeTargetNfcStatus folds these into one of four levels.
 * updateNfcStatus starts or stops the advertiser and the NFC listener only when that level
 * changes, while restartNfc forces a stop-and-start at the current target. A main-looper Handler
 * runs a 55 s share timeout and a retry message, and a content observer restarts advertising once
 * CTA agreement appears. Device, position and data events are passed to the distance detector,
 * which was built with this controller as its listener.
 */
package app.lyra;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.nfcshare.service.OneHopShareService;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DevicePositionInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;
import com.xiaomi.continuity.netbus.DiscoveryOptions;
import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.StartAdvertisingOptionsV2;
import com.xiaomi.continuity.netbus.StartDiscoveryOptionsV2;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class NfcShareController implements StateListener, NfcEventHelper.NfcReadCallback {
    private static final String TAG = "LyraNfcShare";

    private final String shareTag;
    private final Context context;
    private final NetBusManager netBusManager;
    private final SerialWorker deviceStore;

    private final BaseLyraDiscover appleDiscovery;
    private final LyraL1Advertising nfcAdvertiser;
    private final LyraDistanceDetector oneHopDiscovery;
    private final NfcEventHelper nfcPublisher;

    /**
     * True while the detector reports availability; it is changed only by compareAndSet in
     * onAvailableChanged and cleared by destroy.
     */
    private final AtomicBoolean detectorActive = new AtomicBoolean(false);
    /**
     * Follows the screen: cleared when it turns off and set again when it turns on.
     */
    private final AtomicBoolean canEnable = new AtomicBoolean(true);
    /**
     * The level requested through enterShareState and exitShareState, always one of the NFC_STATUS
     * values. The retry message can lower it from ALL to MI.
     */
    private final AtomicInteger expectNfcStatus = new AtomicInteger(0);
    /**
     * The level the advertiser was last started with. It is compared against the computed target,
     * so unchanged inputs cause no restart.
     */
    private final AtomicInteger currentNfcStatus = new AtomicInteger(0);
    /**
     * Time of the last enterShareState call, or 0 when not sharing. Screen-on uses it to force an
     * exit after 10 minutes.
     */
    private final AtomicLong shareStartTime = new AtomicLong(0);
    private volatile ContentObserver ctaObserver;

    NfcShareController(Context context, NetBusManager netBusManager,
                       AtomicBoolean hasMyDevice, AtomicBoolean hasDevice,
                       SerialWorker serialWorker, String shareTag) {
        this.context = context;
        this.shareTag = shareTag;
        this.netBusManager = netBusManager;
        this.deviceStore = serialWorker;

        this.oneHopDiscovery = new LyraDistanceDetector(context, this, serialWorker);
        this.nfcPublisher = new NfcEventHelper(netBusManager, serialWorker, this);
        // A subclass that builds the NFC advertising options from the current levels. Its onStop
        // also cancels any pending timeout and retry messages.
        this.nfcAdvertiser = new LyraL1Advertising(shareTag, netBusManager, hasMyDevice, serialWorker) {

            // The flag last used to build options. onStart compares against it to tell the base
            // class whether the options changed.
            private int advExtFlag = 0;

            @Override
            public void onStop() {
                NfcShareController.this.handler.removeMessages(MSG_DISABLE_SHARE_MODE);
                NfcShareController.this.handler.removeMessages(MSG_RETRY_RESTART_NFC);
                super.onStop();
            }

            private static final int SHARE_TIME_OUT = 55 * 1000;

            @Override
            protected byte[] getExtendData() {
                // Four extend bytes: near-share availability, CTA agreement (1 or 0), a fixed
                // 0x02, and the send mode.
                byte data[] = new byte[4];
                data[0] = OneHopInteraction.getInstance().isNearShareAvailable(false)
                        ? (byte) 1 : (byte) 0;
                if (SettingsUtils.isCtaAgreed(NfcShareController.this.context)) {
                    data[1] = 1;
                } else {
                    data[1] = 0;
                }
                data[2] = 0x02;
                data[3] = OneHopInteraction.getInstance().getSendMode();
                return data;
            }

            // Maps the current level to flag bits. MI alone gives 8. APPLE gives 4 plus 2 when the
            // requested level is below APPLE, otherwise plus 1, and ALL adds 8 to that. Example:
            // with the detector active and nothing requested, the level is APPLE and expect is 0,
            // so 2 | 4 = 6.
            private int computeAdvExtFlag() {
                if (currentNfcStatus.get() == NFC_STATUS_MI_TRIGGER) {
                    MiShareLogger.debug(NfcShareController.TAG, "getAdvExtFlag, NFC_STATUS_MI_TRIGGER");
                    return 8;
                } else if (currentNfcStatus.get() == NFC_STATUS_APPLE_TRIGGER) {
                    MiShareLogger.debug(NfcShareController.TAG, "getAdvExtFlag, NFC_STATUS_APPLE_TRIGGER");
                    int flag = expectNfcStatus.get() < NFC_STATUS_APPLE_TRIGGER ? 2 : 1;
                    return flag | 4;
                } else {
                    MiShareLogger.debug(NfcShareController.TAG, "getAdvExtFlag, NFC_STATUS_ALL_TRIGGER");
                    int flag = expectNfcStatus.get() < NFC_STATUS_APPLE_TRIGGER ? 2 : 1;
                    return flag | 4 | 8;
                }
            }

            @Override
            protected int getMediumType() {
                return 8;
            }

            @Override
            protected StartAdvertisingOptionsV2 buildOptions(StartAdvertisingOptionsV2.Builder builder) {
                // Stored here so the next onStart compares against the flag actually used.
                advExtFlag = computeAdvExtFlag();
                MiShareLogger.info(NfcShareController.TAG, "getStartAdvertisingOptionsV2, advExtFlag=" + advExtFlag);
                return builder.setMediumType(getMediumType())
                        .setAdvExtFlag(advExtFlag).build();
            }

            @Override
            protected byte[] getAdvertisingData() {
                return new byte[0];
            }

            @Override
            public void onStart(int duration) {
                // Tells the base class whether the current flag differs from the last one built.
                long advExtFlag = computeAdvExtFlag();
                super.startAdvertising(duration, advExtFlag != this.advExtFlag);
                if (advExtFlag == 3) {
                    NfcShareController.this.expectNfcStatus.get();
                }

                // Only one timeout is kept pending, so a start while one is queued does not extend
                // it. restartNfc calls onStop first, which clears the message and restarts the 55
                // s count.
                if (!NfcShareController.this.handler.hasMessages(MSG_DISABLE_SHARE_MODE)) {
                    NfcShareController.this.handler.sendEmptyMessageDelayed(MSG_DISABLE_SHARE_MODE, SHARE_TIME_OUT);
                } else {
                    MiShareLogger.info(NfcShareController.TAG, "last timeout check still on the way, ignore dup opt.");
                }
            }
        };
        // Passive discovery on its own medium type. notifyDeviceFound starts it, and onScanChanged
        // or destroy stops it.
        this.appleDiscovery = new BaseLyraDiscover(shareTag, netBusManager, hasMyDevice, hasDevice, serialWorker) {
            @Override
            protected int getMediumType() {
                return 131072;
            }

            @Override
            protected DiscoveryOptions.DiscoveryDataType getDataType() {
                return DiscoveryOptions.DiscoveryDataType.NORMAL;
            }

            @Override
            protected StartDiscoveryOptionsV2 buildStartOptions(StartDiscoveryOptionsV2.Builder builder) {
                return builder.setMediumType(getMediumType())
                        .setDataType(getDataType())
                        .setRangeStrategy(DiscoveryOptions.DiscoveryRangeStrategy.PASSIVE)
                        .setRangeGearType(2).build();
            }
        };
        // Runs last because the observer posts to handler, which its field initialiser has already
        // set before the constructor body runs.
        registerCtaObserver();
    }

    /**
     * With the screen allowing it: if nothing is requested, the result is APPLE when the detector
     * is active and IDLE otherwise. With the detector active, APPLE stays APPLE while MI or ALL
     * become ALL; without it, the request is used as is. With canEnable false the result is always
     * IDLE.
     */
    private int computeTargetNfcStatus() {
        if (!canEnable.get()) {
            return NFC_STATUS_IDLE;
        }

        int targetNfcStatus;
        if (expectNfcStatus.get() == NFC_STATUS_IDLE) {
            targetNfcStatus = detectorActive.get() ? NFC_STATUS_APPLE_TRIGGER : NFC_STATUS_IDLE;
        } else {
            if (detectorActive.get()) {
                if (this.expectNfcStatus.get() == NFC_STATUS_APPLE_TRIGGER) {
                    targetNfcStatus = NFC_STATUS_APPLE_TRIGGER;
                } else {
                    targetNfcStatus = NFC_STATUS_ALL_TRIGGER;
                }
            } else {
                if (expectNfcStatus.get() == NFC_STATUS_ALL_TRIGGER) {
                    targetNfcStatus = NFC_STATUS_ALL_TRIGGER;
                } else if (expectNfcStatus.get() == NFC_STATUS_APPLE_TRIGGER) {
                    targetNfcStatus = NFC_STATUS_APPLE_TRIGGER;
                } else {
                    targetNfcStatus = NFC_STATUS_MI_TRIGGER;
                }
            }
        }
        return targetNfcStatus;
    }

    /**
     * Ordered levels; computeAdvExtFlag's < test relies on APPLE being above IDLE and MI.
     */
    private static final int NFC_STATUS_IDLE = 0;
    private static final int NFC_STATUS_MI_TRIGGER = 1;
    private static final int NFC_STATUS_APPLE_TRIGGER = 2;
    private static final int NFC_STATUS_ALL_TRIGGER = 3;

    private void registerCtaObserver() {
        boolean isCta = SettingsUtils.isCtaAgreed(context);
        MiShareLogger.debug(TAG, "registerCtaStatusObserver, isCta ready?" + isCta);
        // If agreement is already given, nothing is registered and ctaObserver stays null, so each
        // refreshNfcStatus repeats this check.
        if (!isCta) {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                ContentObserver observer = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        onChange(selfChange, null);
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        boolean isCtaStatusChanged = SettingsUtils.isCtaAgreed(context);
                        MiShareLogger.info(TAG, "onChange, selfChange=" + selfChange + ", uri=" + uri
                                + ", isCtaReady=" + isCtaStatusChanged);
                        // Any change to the setting restarts advertising once agreement is seen,
                        // so getExtendData reports the new state. The observer stays registered
                        // until destroy.
                        if (isCtaStatusChanged) {
                            restartNfc();
                        }
                    }
                };

                resolver.registerContentObserver(SettingsUtils.getCtaAgreeUri(), false, observer);
                ctaObserver = observer;
            } else {
                MiShareLogger.warn(TAG, "registerCtaStatusObserver, but resolver is null");
            }
        }
    }

    private static final int MSG_DISABLE_SHARE_MODE = 0x03;
    private static final int MSG_RETRY_RESTART_NFC = 0x06;

    /**
     * Runs on the main thread; restartNfc and updateNfcStatus are synchronized on this controller.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MiShareLogger.debug(TAG, "handleMessage, msg=" + msg.what);
            switch (msg.what) {
                case MSG_DISABLE_SHARE_MODE:
                    // Timeout: rebuilds advertising at the current target, unless that target is
                    // IDLE.
                    restartNfc();
                    break;
                case MSG_RETRY_RESTART_NFC:
                    // Acts only if ALL is still the requested level, lowering it to MI before the
                    // restart.
                    if (expectNfcStatus.compareAndSet(NFC_STATUS_ALL_TRIGGER, NFC_STATUS_MI_TRIGGER)) {
                        restartNfc();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Unlike updateNfcStatus, this restarts even when the level is unchanged and leaves the NFC
     * listener alone. An IDLE target returns without stopping anything.
     */
    private synchronized void restartNfc() {
        int result = computeTargetNfcStatus();
        if (result == NFC_STATUS_IDLE) {
            MiShareLogger.info(TAG, "restart nfc condition not ready");
            return;
        }

        nfcAdvertiser.onStop();
        MiShareLogger.info(TAG, "restart nfc, targetNfcStatus=" + result);
        currentNfcStatus.set(result);
        nfcAdvertiser.onStart(ADVERTISE_DURATION_MINUTES);
    }

    private synchronized void updateNfcStatus() {
        MiShareLogger.info(TAG, "updateNfcStatus, canEnable=" + canEnable.get() + ", hasIos=" + detectorActive.get()
                + ", mExpectNfcStatus=" + expectNfcStatus.get() + ", former status=" + currentNfcStatus.get());
        int targetNfcStatus = computeTargetNfcStatus();
        // No change means no calls, so repeated triggers with the same inputs do nothing.
        boolean nfcStatusChanged = targetNfcStatus != currentNfcStatus.get();
        if (nfcStatusChanged) {
            currentNfcStatus.set(targetNfcStatus);
            MiShareLogger.info(TAG, "updateNfcStatus, newStatus=" + targetNfcStatus);
            // IDLE stops both the advertiser and the listener; any other level starts the listener
            // before advertising.
            if (targetNfcStatus == NFC_STATUS_IDLE) {
                nfcAdvertiser.onStop();
                nfcPublisher.stopListening();
            } else {
                nfcPublisher.startListening();
                nfcAdvertiser.onStart(ADVERTISE_DURATION_MINUTES);
            }
        }
    }

    private static final int ADVERTISE_DURATION_MINUTES = 2;

    @Override
    public void onAvailableChanged(boolean status) {
        MiShareLogger.debug(TAG, "onDetectorStatusChange, target status=" + status + ", cur status=" + detectorActive.get());
        // compareAndSet turns repeated reports of the same value into no-ops, so the service
        // starts only on a false-to-true change.
        if (this.detectorActive.compareAndSet(!status, status)) {
            updateNfcStatus();
            if (status) {
                Intent newIntent = new Intent("com.miui.mishare.action.START_MISHARE_FOREGROUND");
                newIntent.setClass(context, OneHopShareService.class);
                // The platform requires a service started this way to call startForeground
                // promptly.
                context.startForegroundService(newIntent);
            }
        }
    }

    @Override
    public void onDeviceRead(DeviceInfo info) {
        MiShareLogger.info(TAG, "onNfcRead, deviceInfo:" + info);
        // Only hyper-connect device types are forwarded, together with the device info and a fixed
        // service id string.
        if (info != null && DeviceUtil.isHyperConnectDeviceType(info.getDeviceType())) {
            Intent readIntent = new Intent("com.miui.mishare.continuity.action.NFC_READ_EVENT");
            readIntent.setClass(context, OneHopShareService.class);
            readIntent.putExtra("need_foreground", true);
            readIntent.putExtra("com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID", "00370E2E");
            readIntent.putExtra("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO", info);
            context.startForegroundService(readIntent);
        } else {
            MiShareLogger.info(TAG, "onNfcRead, ignore");
        }
    }

    @Override
    public void onScanChanged(boolean hasScanIphone) {
        MiShareLogger.info(TAG, "onAllIPhoneInActive, iphoneExist=" + hasScanIphone);
        // Discovery stops on every report; only the no-device case also asks ShareDisableManager
        // whether sharing should be disabled.
        appleDiscovery.stopDiscover();
        if (!hasScanIphone) {
            ShareDisableManager.getInstance().checkShouldDisable();
        }
    }

    public void destroy() {
        MiShareLogger.info(TAG, "destroy");
        // Reads the field once and clears it, so a repeated destroy does not unregister twice.
        ContentObserver observer = ctaObserver;
        if (observer != null) {
            ctaObserver = null;
            context.getContentResolver().unregisterContentObserver(observer);
        }
        appleDiscovery.stopIfActive();
        nfcAdvertiser.destroy();
        nfcPublisher.stopListening();
        oneHopDiscovery.destroy();
        detectorActive.set(false);
        // Setting IDLE here does not call updateNfcStatus, because the advertiser and listener
        // were stopped directly above.
        currentNfcStatus.set(NFC_STATUS_IDLE);
    }

    public void enterShareState(int targetStatus) {
        MiShareLogger.debug(TAG, "enterShareState");
        int formerExpectNfcStatus = expectNfcStatus.get();
        // The timestamp refreshes on every call, even when the level is unchanged, which restarts
        // the 10-minute window checked on screen-on.
        shareStartTime.set(System.currentTimeMillis());
        if (formerExpectNfcStatus != targetStatus) {
            this.expectNfcStatus.set(targetStatus);
            updateNfcStatus();
        }
    }

    public void exitShareState() {
        shareStartTime.set(0);
        int formerExpectNfcStatus = expectNfcStatus.get();
        if (formerExpectNfcStatus != NFC_STATUS_IDLE) {
            this.expectNfcStatus.set(NFC_STATUS_IDLE);
            updateNfcStatus();
        }
        // Runs even when nothing was requested.
        ShareDisableManager.getInstance().checkShouldDisable();
    }

    public void refreshNfcStatus() {
        // Registers again if no observer is held, for example after destroy or when the resolver
        // was null earlier.
        if (ctaObserver == null) {
            registerCtaObserver();
        }
        updateNfcStatus();
    }

    public boolean isBusy() {
        boolean nfcAdvertising = nfcAdvertiser.isAdvertising();
        boolean result = nfcAdvertising;

        boolean fUnderDiscoveryApple = appleDiscovery.isDiscovering();
        result |= fUnderDiscoveryApple;

        // Any requested level counts as busy, even while the screen is off and advertising has
        // stopped.
        boolean hasSelfExpectRestartNfc = this.expectNfcStatus.get() != NFC_STATUS_IDLE;
        result |= hasSelfExpectRestartNfc;

        boolean hasAppleInNearby = oneHopDiscovery.hasDevices();
        result |= hasAppleInNearby;
        MiShareLogger.debug(TAG, "isBusy| nfc_adv:" + nfcAdvertising
                + ", apple_disc:" + fUnderDiscoveryApple + ", has_data:" + hasSelfExpectRestartNfc
                + ", has_apple:" + hasAppleInNearby);
        return result;
    }

    public void notifyDeviceFound(String serviceId, DeviceInfo info, boolean sync) {
        MiShareLogger.debug(TAG, "notifyDeviceFound, serviceId=" + serviceId + ", deviceInfo=" + info + ", near=" + sync);
        // Only device type 11 starts the passive discovery and reaches the distance detector;
        // other types are ignored here.
        if (info != null && info.getDeviceType() == 11) {
            this.appleDiscovery.startDiscover(2);
            this.oneHopDiscovery.onLyraDeviceFound(serviceId, info, sync);
        }
    }

    public void notifyDeviceLost(String serviceId, DeviceInfo info) {
        oneHopDiscovery.onLyraDeviceLost(serviceId, info);
    }

    public void onDevicePositionChanged(String serviceId, String deviceId, DevicePositionInfo info) {
        MiShareLogger.info(TAG, "onDevicePositionChanged, serviceId="
                + serviceId + ", deviceId=" + deviceId + ", pos=" + info);
        oneHopDiscovery.onDevicePositionChanged(serviceId, deviceId, info);
    }

    public void onReceiveData(String serviceId, String deviceId, DiscoveryData broadcastContent) {
        MiShareLogger.info(TAG, "onReceiveData, serviceId="
                + serviceId + ", deviceId=" + deviceId + ", discoveryData=" + broadcastContent);
        oneHopDiscovery.onReceiveData(serviceId, deviceId, broadcastContent);
    }

    public void onScreenStateChanged(boolean screenOn) {
        MiShareLogger.info(TAG, "onScreenStateChanged, isScreenOn=" + screenOn);
        if (screenOn) {
            // compareAndSet makes repeated on or off events return early, so the update runs once
            // per change.
            if (!this.canEnable.compareAndSet(false, true)) {
                return;
            }
            // A share requested more than 600000 ms (10 minutes) ago is ended on screen-on rather
            // than re-enabled, and exitShareState recomputes the status itself.
            if (this.expectNfcStatus.get() != NFC_STATUS_IDLE
                    && shareStartTime.get() > 0
                    && System.currentTimeMillis() - shareStartTime.get() > 600000L) {
                MiShareLogger.warn(TAG, "force quit share state");
                exitShareState();
                return;
            }
        } else {
            if (!this.canEnable.compareAndSet(true, false)) {
                return;
            }
        }
        updateNfcStatus();
    }
}
