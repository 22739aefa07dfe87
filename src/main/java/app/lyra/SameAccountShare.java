/*
 * Tracks devices on the user's account through NetworkingManager's service listener, filtered by
 * service name, device types and medium types, and reports them to the given DeviceListener.
 * Service data received with an update is cached per device id, so later updates without it reuse
 * the last payload. An offline event reports the loss and clears that cache entry. A settings
 * observer posted on LyraHandler re-runs LyraServiceInfoHelper.addOrRemoveServiceInfo when the
 * service-info setting changes. Listening begins in setMode and ends in reset, and start calls
 * reset and also unregisters that observer.
 */
package app.lyra;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import app.connection.LyraHandler;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.SettingsUtils;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.continuity.networking.ServiceFilter;
import com.xiaomi.continuity.networking.ServiceListener;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SameAccountShare extends ShareStrategy implements ServiceListener, DeviceTypeRules {
    private static final String TAG = "LyraSameAccountShare";
    /**
     * Makes setMode add the listener only once; reset clears it.
     */
    private boolean discoveryStarted;
    private ContentObserver contentObserver;
    private final NetworkingManager networkingManager;
    /**
     * A raw map from device id to the last non-empty service data, read back with a byte[] cast.
     * Being a ConcurrentHashMap, it needs no extra locking.
     */
    private final Map serviceDataCache;

    public SameAccountShare(Context context, DeviceListener callback) {
        super(context, callback);
        this.networkingManager = NetworkingManager.getInstance(context);
        this.serviceDataCache = new ConcurrentHashMap();

        // Applied once at construction, then again on each setting change and on each setState
        // call.
        LyraServiceInfoHelper.addOrRemoveServiceInfo();
        this.contentObserver = new ContentObserver(LyraHandler.getInstance()) {
            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                LyraServiceInfoHelper.addOrRemoveServiceInfo();
            }
        };

        context.getContentResolver().registerContentObserver(SettingsUtils.getServiceInfoSettingUri(),
                false, this.contentObserver);
    }

    /**
     * Types 1, 2, 4 and 21 are always included; 11 to 17 are added only when
     * DeviceUtil.isBaseFeatureEnabled() is true.
     */
    private List buildDeviceTypeFilter() {
        List types = new ArrayList<>();
        types.add(1);
        types.add(2);
        types.add(4);
        types.add(21);
        if (DeviceUtil.isBaseFeatureEnabled()) {
            MiShareLogger.debug(TAG, "getDeviceTypeFilter support Apple device");
            types.add(11);
            types.add(12);
            types.add(13);
            types.add(14);
            types.add(15);
            types.add(16);
            types.add(17);
        } else {
            MiShareLogger.debug(TAG, "getDeviceTypeFilter not support Apple device");
        }
        return types;
    }

    @Override
    public boolean isLegacyType(int deviceType) {
        // True when deviceType shares at least one bit with the mask. Since the mask is positive,
        // > 0 is the same as a non-zero test.
        return (deviceType & 65666) > 0;
    }

    @Override
    public boolean isValidPayload(int mediumType) {
        return (mediumType & 65664) > 0;
    }

    @Override
    public void start() {
        MiShareLogger.debug(TAG, "destroy() called");
        // Removes the service listener, then stops settings observation. The observer is only
        // registered in the constructor, so after this only setState re-applies the service info.
        this.reset();
        this.context.getContentResolver().unregisterContentObserver(this.contentObserver);
    }

    @Override
    public void stop() {}

    @Override
    public void pause() {}

    @Override
    public void setState(int state) {
        LyraServiceInfoHelper.addOrRemoveServiceInfo();
    }

    @Override
    public void setMode(int mode) {
        MiShareLogger.debug(TAG, "startDiscover() called, mHasStarDiscovered = " + this.discoveryStarted);
        if (this.discoveryStarted) {
            return;
        }
        // Listens for the "miLyraShare" service on media 2, 32, 128 and 65536 and the device-type
        // filter. The flag is set only after addServiceListener returns.
        ServiceFilter filter = new ServiceFilter();
        ServiceName serviceName = new ServiceName.Builder().setName("miLyraShare").build();
        filter.setDeviceTypeFilter(this.buildDeviceTypeFilter());
        filter.setServiceFilter(serviceName);
        List<Integer> mediumTypes = new ArrayList<>();
        mediumTypes.add(2);
        mediumTypes.add(32);
        mediumTypes.add(128);
        mediumTypes.add(65536);
        filter.setMediumTypeFilter(mediumTypes);
        this.networkingManager.addServiceListener(filter, this);
        this.discoveryStarted = true;
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {
        MiShareLogger.debug(TAG, "stopDiscover() called");
        // Clearing the flag lets a later setMode add the listener again.
        this.networkingManager.removeServiceListener(this);
        this.discoveryStarted = false;
    }

    @Override
    public void onDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
        MiShareLogger.debug(TAG, "onDeviceChanged() called with: trustedDeviceInfo = [" + trustedDeviceInfo + "]");
        // Device-only changes carry no service data, so the cached payload is used if there is
        // one.
        this.addOrUpdateDevice(trustedDeviceInfo, null);
    }

    @Override
    public void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
        MiShareLogger.debug(TAG, "onServiceChanged() called with: businessServiceInfo = [" + businessServiceInfo + "], trustedDeviceInfo = [" + trustedDeviceInfo + "]");
        this.addOrUpdateDevice(trustedDeviceInfo, businessServiceInfo.getServiceData());
    }

    private void addOrUpdateDevice(TrustedDeviceInfo trustedDeviceInfo, byte[] serviceData) {
        // Pairs rejected by isInvalidPair are dropped before any caching.
        if (this.isInvalidPair(trustedDeviceInfo.getDeviceType(), trustedDeviceInfo.getMediumTypes())) {
            MiShareLogger.warn(TAG, "onDeviceAddOrUpdate invalid deviceType: " + trustedDeviceInfo.getDeviceType() + ", mediumType = " + trustedDeviceInfo.getMediumTypes());
            return;
        }

        boolean isTurbo = this.hasServiceData(serviceData);
        // A non-empty payload refreshes the cache; a null or empty one is replaced by the cached
        // value, which may itself be null.
        if (isTurbo) {
            this.serviceDataCache.put(trustedDeviceInfo.getDeviceId(), serviceData);
        } else {
            serviceData = (byte[]) this.serviceDataCache.get(trustedDeviceInfo.getDeviceId());
        }
        RemoteDevice remoteDevice = RemoteDeviceTransformer.fromTrustedDevice(trustedDeviceInfo, serviceData, "00270525");
        // The market name is attached, trimmed, only when it is not blank.
        String model = this.networkingManager.getStringProperty(trustedDeviceInfo.getDeviceId(), PropertyType.PropMarketName.toInteger());
        if (model != null && !TextUtils.isEmpty(model.trim())) {
            remoteDevice.getExtras().putString("model", model.trim());
        }
        int deviceType = trustedDeviceInfo.getDeviceType();
        // Phone types that still have no service data after the cache lookup are not reported.
        if (!this.hasServiceData(serviceData) && this.isPhoneType(deviceType)) {
            MiShareLogger.warn(TAG, "onDeviceAddOrUpdate has no TurboMode deviceId: " + remoteDevice.getDeviceId());
            return;
        } else {
            MiShareLogger.debug(TAG, "onDeviceAddOrUpdate realUpdateDevice deviceId: " + remoteDevice.getDeviceId());
        }
        this.callback.onDeviceUpdated(remoteDevice);
    }

    private boolean hasServiceData(byte[] serviceData) {
        return serviceData != null && serviceData.length > 0;
    }

    @Override
    public void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) {
        MiShareLogger.debug(TAG, "onServiceOffline() called with: businessServiceInfo = [" + businessServiceInfo + "], trustedDeviceInfo = [" + trustedDeviceInfo + "], reason = [" + reason + "]");
        // Loss is reported before the cache entry is removed; the removal uses the transformed
        // device's id.
        RemoteDevice remoteDevice = RemoteDeviceTransformer.fromTrustedDevice(trustedDeviceInfo, businessServiceInfo.getServiceData(), "00270525");
        this.callback.onDeviceLost(remoteDevice);
        this.serviceDataCache.remove(remoteDevice.getDeviceId());
    }

    @Override
    public void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
        MiShareLogger.debug(TAG, "onServiceOnline() called with: businessServiceInfo = [" + businessServiceInfo + "], trustedDeviceInfo = [" + trustedDeviceInfo + "]");
        // Restricted WLAN is accepted only for hyper-connect or pad types; other types on that
        // medium are logged and skipped.
        if (!DeviceUtil.isHyperConnectDeviceType(trustedDeviceInfo.getDeviceType()) && !DeviceUtil.isTypePad(trustedDeviceInfo.getDeviceType()) && trustedDeviceInfo.getMediumTypes() == TrustedDeviceInfo.MEDIUM_TYPES_RESTRICTED_WLAN) {
            MiShareLogger.warn(TAG, "Only Apple and pc device support restricted WLAN.");
        } else {
            this.addOrUpdateDevice(trustedDeviceInfo, businessServiceInfo.getServiceData());
        }
    }
}
