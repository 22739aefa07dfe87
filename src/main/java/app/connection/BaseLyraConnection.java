/*
 * Turns the outcome of a channel request into connection callbacks for a share task. The proxy
 * made by the subclass receives channel events and calls back into the TransferCallback methods
 * here. Those methods map failure codes, build a RemoteDevice for the peer, and report connected,
 * confirm, failed or disconnected. The channel dispatcher is looked up once per service name and
 * shared with subclasses, which use it to register listeners or open channels. Disconnecting runs
 * the base teardown first and then asks the delegate to schedule its release.
 */
package app.connection;

import android.text.TextUtils;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.PropertyType;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import app.channel.dispatch.ChannelDispatcher;
import app.channel.dispatch.ChannelDispatcherRegistry;
import app.lyra.LyraManager;
import app.lyra.RemoteDeviceTransformer;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import errorcodes.ErrorCodeTable;

import nfc.task.ShareTask;

import channel.ConnectionBuilder;

abstract class BaseLyraConnection extends ConnectionBuilder implements TransferCallback {
    protected final String serviceName;
    protected final ChannelProxy delegate;
    private final ChannelDispatcher channelManager;

    public BaseLyraConnection(ShareTask task, String serviceName) {
        super(task);
        this.serviceName = serviceName;
        // createDelegate is called from inside this constructor, before any subclass field
        // initialisers run, so overrides must build the proxy from the serviceName argument and
        // inherited state only.
        this.delegate = createDelegate(serviceName);
        this.channelManager = ChannelDispatcherRegistry.getDispatcher(serviceName);
    }
    protected final ChannelListener getListener() {
        return delegate;
    }

    protected final ChannelDispatcher getChannelManager() {
        return channelManager;
    }

    protected abstract ChannelProxy createDelegate(String serviceName);

    @Override
    public void onRelease(DeviceCallback deviceCallback, int reason) {
        MiShareLogger.info("LyraConnection", serviceName + ":onPacketTransferRelease");
        notifyDisconnected(reason);
    }

    @Override
    public void onConfirm(ConfirmInfoV2 confirmInfo) {
        MiShareLogger.info("LyraConnection", "onConfirm");
        // The first flag is whatever the delegate reports from hasTransfer at the moment the
        // confirm arrives.
        notifyConfirm(delegate.hasTransfer(), confirmInfo);
    }


    @Override
    public void onCreateFailed(String deviceId, ServiceName serviceName, int errorCode) {
        // The raw channel code is translated through ErrorCodeTable before it is reported. Both
        // values are logged so the original code can still be traced.
        int errorCode1 = ErrorCodeTable.mapCode(errorCode);
        MiShareLogger.warn("LyraConnection", this.serviceName + ":onConnectFailed " + errorCode + " nfcErr " + errorCode1);
        notifyConnectFailed(errorCode1);
    }

    @Override
    public void onCreateSuccess(DeviceCallback deviceCallback) {
        MiShareLogger.info("LyraConnection", serviceName + ":onPacketTransferCreateSuccess");

        try {
            String deviceId = deviceCallback.getDeviceId();

            // await() blocks this callback until the device lookup completes. A null result falls
            // to the -1001 branch below, and any thrown exception falls to the catch.
            DeviceInfo deviceInfo = DeviceManager.getInstance(getContext()).getDeviceInfo(deviceId).await().getData();
            if (deviceInfo != null) {
                ServiceRegistry.ServiceInfo info = (ServiceRegistry.ServiceInfo) ServiceRegistry.services.get(serviceName);
                // A service missing from ServiceRegistry yields an empty code rather than failing
                // the connection.
                String code = info == null ? "" : info.code;

                NetworkingManager networkingManager = NetworkingManager.getInstance(getContext());
                TrustedDeviceInfo trustedDeviceInfo = networkingManager.getTrustedDeviceInfo(deviceId);

                var sameAccount = false;
                if (trustedDeviceInfo != null) {
                    // Same account needs both a trusted entry of type 1 and a uid hash matching
                    // this device's own. Without a trusted entry the peer is always treated as
                    // another account.
                    sameAccount = trustedDeviceInfo.hasTrustedType(1)
                            && DeviceUtil.isSameDeviceId(LyraManager.fetchMyUidHash(), deviceInfo.getUidHash());
                }
                MiShareLogger.debug("LyraConnection", "onChannelCreateSuccess sameAccount: " + sameAccount);

                RemoteDevice remoteDevice;
                if (sameAccount) {
                    // 使用 trustedDeviceInfo 转换为 RemoteDevice
                    remoteDevice = RemoteDeviceTransformer.fromTrustedDeviceAlt(trustedDeviceInfo, null, code);
                    // 同账号需要额外获取市场名
                    String marketName = networkingManager.getStringProperty(deviceId, PropertyType.PropMarketName.toInteger());
                    // A null or whitespace-only market name leaves the model extra as the
                    // transformer set it.
                    if (marketName != null && !TextUtils.isEmpty(marketName.trim())) {
                        remoteDevice.getExtras().putString("model", marketName);
                    }
                } else {
                    // 仅使用 deviceInfo 转换为 RemoteDevice
                    remoteDevice = RemoteDeviceTransformer.fromDeviceInfoOther(deviceInfo, code);
                }
                remoteDevice.getExtras().putString("service_name", serviceName);

                // connectTo is called before notifyConnected, so listeners are only notified after
                // the callback has been handed the device.
                deviceCallback.connectTo(remoteDevice);
                notifyConnected(deviceCallback, remoteDevice);
            } else {
                MiShareLogger.error("LyraConnection", "process error onChannelCreateSuccess deviceInfo is null");
                notifyConnectFailed(-1001);
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("LyraConnection", "process error onChannelCreateSuccess ", e);
            // Any failure inside the success path, such as a transformer or property error, is
            // reported with the same -1001 code as a missing device.
            notifyConnectFailed(-1001);
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // The base teardown runs before the delegate's release is scheduled.
        delegate.scheduleRelease();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }
}
