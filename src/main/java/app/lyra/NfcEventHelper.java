/*
 * Subscribes to netbus NFC read events and turns each read of a phone into a DeviceInfo handed to
 * the callback. startListening and stopListening toggle a listening flag and post the blocking
 * register or unregister call to the executor, so repeated starts or stops are logged and ignored.
 * The event listener filters by action, unpacks the parcelable read info, and fills in a fixed
 * device id when the reported one is empty.
 */
package app.lyra;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceInfoV2;
import com.xiaomi.continuity.netbus.EventNfcReadInfo;
import com.xiaomi.continuity.netbus.IEventListener;
import com.xiaomi.continuity.netbus.NetBusManager;
import com.xiaomi.continuity.netbus.Result;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public class NfcEventHelper {
    private final NetBusManager netBusManager;
    private final SerialWorker executor;
    private final NfcReadCallback callback;
    /**
     * Tracks the requested state and is set before the posted register or unregister runs; a
     * failed netbus call does not reset it.
     */
    private final AtomicBoolean listening = new AtomicBoolean(false);

    public interface NfcReadCallback {
        void onDeviceRead(DeviceInfo deviceInfo);
    }

    public NfcEventHelper(NetBusManager netBusManager, SerialWorker executor, NfcReadCallback callback) {
        this.netBusManager = netBusManager;
        this.executor = executor;
        this.callback = callback;
    }

    private void registerEventListener() {
        MiShareLogger.info("NfcEventHelper", "ready to registerEventListener");
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.nfc.read");
        // Calls await with no limit, so the posted task blocks until netbus answers; failure is
        // only logged.
        Result<Void> r = netBusManager.registerEventListener(filter, eventListener).await();
        if (r.isSuccess()) {
            MiShareLogger.info("NfcEventHelper", "registerEventListener success");
        } else {
            MiShareLogger.error("NfcEventHelper", "registerEventListener errorCode: " + r.getErrorCode() + " msg: " + r.getMessage());
        }
    }

    private void unregisterEventListener() {
        MiShareLogger.info("NfcEventHelper", "ready to unregisterEventListener");
        // Passes the same listener object that was registered, which is why eventListener is a
        // single final field.
        Result<Void> r = netBusManager.unregisterEventListener(eventListener).await();
        if (r.isSuccess()) {
            MiShareLogger.info("NfcEventHelper", "unregisterEventListener success");
        } else {
            MiShareLogger.error("NfcEventHelper", "unregisterEventListener errorCode: " + r.getErrorCode() + " msg: " + r.getMessage());
        }
    }

    /**
     * Invoked by netbus; any other action, missing extras, a null read info, a null device info or
     * a non-phone device type produces no callback.
     */
    private final IEventListener.Stub eventListener = new IEventListener.Stub() {
        @Override
        public void OnEventNotify(Intent intent) {
            MiShareLogger.debug("NfcEventHelper", "OnEventNotify, info=" + intent);
            Bundle extras = intent.getExtras();
            if (TextUtils.equals(intent.getAction(), "action.nfc.read") && extras != null) {
                // The class loader must be set before getParcelable so the bundle can unmarshal
                // EventNfcReadInfo.
                extras.setClassLoader(EventNfcReadInfo.class.getClassLoader());
                EventNfcReadInfo nfcReadInfo = extras.getParcelable("key.nfc.read.info");
                MiShareLogger.info("NfcEventHelper", "nfcReadInfo: " + nfcReadInfo);
                if (nfcReadInfo != null) {
                    DeviceInfoV2 deviceInfoV2 = nfcReadInfo.getDeviceInfo();
                    if (deviceInfoV2 != null && DeviceUtil.isTypePhone(deviceInfoV2.getDeviceType())) {
                        DeviceInfo deviceInfo = deviceInfoV2.getDeviceInfo();
                        // Only a null or empty device id is replaced; a present id is passed
                        // through unchanged.
                        if (TextUtils.isEmpty(deviceInfo.getDeviceId())) {
                            deviceInfo = withNfcDeviceId(deviceInfo);
                        }
                        callback.onDeviceRead(deviceInfo);
                    }
                }
            }
        }
    };

    /**
     * Copies the listed fields into a new DeviceInfo carrying a fixed device id; the uid hash is
     * copied only when non-null, and a null input is returned as is.
     */
    private DeviceInfo withNfcDeviceId(DeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            DeviceInfo.Builder builder = new DeviceInfo.Builder();
            builder.setDeviceId("apple_nfc_did");
            builder.setDeviceType(deviceInfo.getDeviceType());
            builder.setDeviceName(deviceInfo.getDeviceName());

            if (deviceInfo.getUidHash() != null) {
                builder.setUidHash(deviceInfo.getUidHash());
            }

            builder.setGroupId(deviceInfo.getGroupId());
            builder.setNoGroupId(deviceInfo.getNoGroupId());
            builder.setDiscoveryMediumTypes(deviceInfo.getDiscoveryMediumTypes());
            builder.setConnectMediumTypes(deviceInfo.getConnectMediumTypes());
            builder.setIsCutOff(deviceInfo.getIsCutOff());
            builder.setCapability(deviceInfo.getCapability());

            deviceInfo = builder.build();
        }
        return deviceInfo;
    }

    public void startListening() {
        // Only the first start after a stop posts a registration.
        if (listening.compareAndSet(false, true)) {
            executor.post(this::registerEventListener);
        } else {
            MiShareLogger.debug("NfcEventHelper", "startEventListener, already registered");
        }
    }

    public void stopListening() {
        // A stop before any start, or a second stop, is logged and ignored.
        if (listening.compareAndSet(true, false)) {
            executor.post(this::unregisterEventListener);
        } else {
            MiShareLogger.debug("NfcEventHelper", "stopEventListener, already unregistered");
        }
    }
}
