/*
 * Receives net bus discovery callbacks for one service id, turns each DeviceInfo into a
 * RemoteDevice, filters it with the DeviceTypeRules checks, reports it to a DeviceListener and
 * caches it by device id. register and unregister only post work onto the SerialWorker, so the
 * blocking registration call and changes to the registered flag happen in posted tasks.
 * Registration is skipped while the shared serviceReady flag is false. onReceiveData acts only on
 * devices already cached by onDeviceFound or onDeviceInfoChanged, using the payload bits to fill
 * in turbo-mode flags. onDeviceLost drops the cache entry before reporting the loss.
 */
package app.lyra;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DevicePositionInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;
import com.xiaomi.continuity.netbus.DiscoveryListener;
import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.Result;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class DefaultDiscoveryListener implements DiscoveryListener, DeviceTypeRules {
    private final String serviceId;
    private final NetBusManager netBus;
    /**
     * Shared readiness flag from the owner; doRegister does nothing while it is false, and nothing
     * in this class sets it.
     */
    private final AtomicBoolean serviceReady;

    /**
     * True only after a successful registration; doUnregister clears it before calling the net
     * bus, and both completion callbacks clear it again.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final SerialWorker taskRunner;
    private final DeviceListener deviceCallback;
    /**
     * Last accepted RemoteDevice per device id, used by onReceiveData to find the device a payload
     * belongs to and by handleDevice to recover turbo-mode flags from the previous copy.
     */
    private final Map discoveredDevices = new ConcurrentHashMap();

    public DefaultDiscoveryListener(String serviceId, DeviceListener deviceCallback, NetBusManager netBus,
                                          SerialWorker taskRunner, AtomicBoolean serviceReady) {
        this.serviceId = serviceId;
        this.deviceCallback = deviceCallback;
        this.netBus = netBus;
        this.taskRunner = taskRunner;
        this.serviceReady = serviceReady;
    }

    /**
     * Returns null when there is no payload, which handleDevice treats as having no fresh bits.
     * BitSet.valueOf is little-endian: data {0x03} sets bits 0 and 1, which updateTurboMode reads
     * as turbo mode and double P2P support.
     */
    private BitSet parseDiscoveryBits(DiscoveryData discoveryData) {
        if (discoveryData == null || discoveryData.getData() == null) {
            return null;
        }
        return BitSet.valueOf(discoveryData.getData());
    }

    private void doRegister() {
        MiShareLogger.debug("DefaultDiscoveryListener", "registerDiscoveryListener, mHasRegisterDiscoveryListener = " + this.registered);
        // A skipped call is not retried here, so a register made before the service is ready has
        // no effect until register is called again.
        if (this.registered.get() || !this.serviceReady.get()) {
            return;
        }
        MiShareLogger.info("DefaultDiscoveryListener", "registerDiscoveryListener: sId=" + this.serviceId);
        // await blocks the worker until the net bus answers, so later posted tasks wait behind it.
        Result result = this.netBus.registerDiscoveryListener(this.serviceId, this).await();
        if (result.isSuccess()) {
            this.registered.set(true);
            MiShareLogger.debug("DefaultDiscoveryListener", "registerDiscoveryListener success");
        } else {
            this.registered.set(false);
            MiShareLogger.error("DefaultDiscoveryListener", "registerDiscoveryListener failed errorCode = [" + result.getErrorCode() + "], msg = [" + result.getMessage() + "]");
        }
    }

    private void onUnregisterSuccess(Void aVoid) {
        this.registered.set(false);
        MiShareLogger.debug("DefaultDiscoveryListener", "unregisterDiscoveryListener onSuccess() called with: unused = [" + aVoid + "]");
    }

    private void onUnregisterError(int errorCode, String s) {
        this.registered.set(false);
        MiShareLogger.error("DefaultDiscoveryListener", "unregisterDiscoveryListener onError() called with: errorCode = [" + errorCode + "], msg = [" + s + "]");
    }

    private void doUnregister() {
        MiShareLogger.info("DefaultDiscoveryListener", "unregisterDiscoveryListener run, sId=" + this.serviceId);
        // Clearing the flag first means a second unregister posted before completion does nothing;
        // the flag ends false whichever callback fires.
        if (this.registered.compareAndSet(true, false)) {
            this.netBus.unregisterDiscoveryListener(this.serviceId, this).setSuccessListener(v -> onUnregisterSuccess(v)).setErrorListener((code, msg) -> onUnregisterError(code, msg));
        }
    }

    @Override
    public boolean isLegacyType(int deviceType) {
        // True when deviceType has any bit in common with the mask; the constant is positive, so
        // the AND is never negative and greater than zero means at least one shared bit.
        return (131078 & deviceType) > 0;
    }

    @Override
    public boolean isValidPayload(int deviceTypeMask) {
        // True only when the bit with value 4 is set, e.g. 6 passes and 3 does not.
        return (deviceTypeMask & 4) > 0;
    }

    /**
     * For phone types, fresh bits overwrite the turbo flags; without bits, flags are copied from
     * the cached copy when the new object lacks them. A phone is reported only once it carries
     * turbo-mode info, so a phone found with no cached flags is cached silently until
     * onReceiveData supplies bits. Other types are reported at once.
     */
    protected void handleDevice(RemoteDevice device, DiscoveryData discoveryData) {
        int deviceTypeMask = DeviceUtil.getDeviceType(device);
        // Bundle.getInt gives 0 when the key is absent.
        int mediumType = device.getExtras().getInt("key_discovery_medium_type");
        // When isInvalidPair returns true, the device is logged as invalid and neither reported
        // nor cached.
        if (isInvalidPair(deviceTypeMask, mediumType)) {
            MiShareLogger.warn("DefaultDiscoveryListener", "invalid deviceType: " + deviceTypeMask + ", mediumType = " + mediumType);
            return;
        }
        if (isPhoneType(deviceTypeMask)) {
            BitSet parseDiscoveryBits = parseDiscoveryBits(discoveryData);
            if (parseDiscoveryBits != null) {
                LyraServiceInfoHelper.updateTurboMode(device, parseDiscoveryBits);
            } else if (!DeviceUtil.hasTurboModeKey(device)) {
                RemoteDevice remoteDevice = (RemoteDevice) this.discoveredDevices.get(device.getDeviceId());
                if (remoteDevice != null && DeviceUtil.hasTurboModeKey(remoteDevice)) {
                    DeviceUtil.setTurboModeFlags(device, DeviceUtil.getTurboMode(remoteDevice), DeviceUtil.supportsDoubleP2p(remoteDevice));
                }
            }
            if (DeviceUtil.hasTurboModeKey(device)) {
                this.deviceCallback.onDeviceUpdated(device);
            }
        } else {
            this.deviceCallback.onDeviceUpdated(device);
        }
        // Cached even when not reported, so a later onReceiveData can find it and complete it.
        this.discoveredDevices.put(device.getDeviceId(), device);
    }

    public AtomicBoolean getRegistered() {
        return this.registered;
    }

    @Override
    public void onDevicePositionChanged(String groupId, String deviceId, DevicePositionInfo devicePositionInfo) {
    }

    @Override
    public void onDeviceFound(String s, DeviceInfo deviceInfo) {
        MiShareLogger.debug("DefaultDiscoveryListener", "onDeviceFound() called with: serviceId = [" + s + "], deviceId = [" + deviceInfo.getDeviceId() + "]");
        // No payload here, so phones depend on flags already on the cached copy.
        handleDevice(RemoteDeviceTransformer.fromDeviceInfo(deviceInfo, this.serviceId), null);
    }

    @Override
    public void onDeviceLost(String s, DeviceInfo deviceInfo) {
        MiShareLogger.error("DefaultDiscoveryListener", "onDeviceLost() called with: serviceId = [" + s + "], deviceId = [" + deviceInfo.getDeviceId() + "]");
        // Removed before the callback so a payload arriving afterwards is ignored as unknown.
        this.discoveredDevices.remove(deviceInfo.getDeviceId());
        RemoteDevice fromDeviceInfo = RemoteDeviceTransformer.fromDeviceInfo(deviceInfo, this.serviceId);
        this.deviceCallback.onDeviceLost(fromDeviceInfo);
    }

    @Override
    public void onDeviceInfoChanged(String s, int changeMask, DeviceInfo deviceInfo) {
        MiShareLogger.debug("DefaultDiscoveryListener", "onDeviceInfoChanged() called with: s = [" + s + "], changeMask = [" + changeMask + "], deviceId = [" + deviceInfo.getDeviceId() + "]");
        handleDevice(RemoteDeviceTransformer.fromDeviceInfo(deviceInfo, this.serviceId), null);
    }

    public void register() {
        this.taskRunner.post(() -> doRegister());
    }

    @Override
    public void onReceiveData(String groupId, String deviceId, DiscoveryData discoveryData) {
        MiShareLogger.debug("DefaultDiscoveryListener", "onReceiveData() called with: serviceId = [" + groupId + "], deviceId = [" + deviceId + "]");
        // Reuses the cached object, so updateTurboMode changes that cached instance in place
        // before it is reported again.
        RemoteDevice remoteDevice = (RemoteDevice) this.discoveredDevices.get(deviceId);
        if (remoteDevice != null) {
            handleDevice(remoteDevice, discoveryData);
        } else {
            MiShareLogger.warn("DefaultDiscoveryListener", "onReceiveData this device has not found");
        }
    }

    public void unregister() {
        MiShareLogger.debug("DefaultDiscoveryListener", "unregisterDiscoveryListener() called");
        this.taskRunner.post(() -> doUnregister());
    }
}
