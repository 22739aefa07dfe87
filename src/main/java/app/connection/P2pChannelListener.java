/*
 * Handles the events of the P2P channel request opened by P2pInUseCallback and forwards them to
 * the owning LyraConnection2's listener. It ends the P2P usage claim on failure or release. On
 * failure it either retries the same ConnectParams over WLAN or reports a mapped code right away.
 * A P2P confirm stores the channel id and confirm info in ConnectParams for later error reporting.
 */
package app.connection;

import com.miui.mishare.connectivity.LyraP2pUsage;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

import app.channel.dispatch.ChannelCreateListener;
import app.channel.dispatch.ChannelDispatcher;
import app.util2.MiShareLogger;

class P2pChannelListener implements ChannelCreateListener {
    /**
     * Gives access to both the owning connection and the shared ConnectParams.
     */
    final P2pInUseCallback callback;

    P2pChannelListener(P2pInUseCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onChannelCreateSuccess(Channel channel) {
        MiShareLogger.info("LyraConnection", "p2pConnect()/onChannelCreateSuccess(), channelId=" + channel.getChannelId()
                + ", deviceId=" + channel.getDeviceId() + ", serviceName=" + channel.getServiceName());
        callback.connection.getListener().onChannelCreateSuccess(channel);
    }

    @Override
    public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        boolean isTerminalErrorCode = ConnectionUtils.isTerminalState(errorCode);
        MiShareLogger.info("LyraConnection", "p2pConnect()/onChannelCreateFailed(), channelId=" + channelId
                + ", deviceId=" + deviceId + ", serviceName=" + serviceName + ", errorCode=" + errorCode
                + ", oldServer=" + isTerminalErrorCode);

        // The usage claim taken in p2pConnect2 is released before any retry, so the WLAN attempt
        // runs without it.
        LyraP2pUsage.getInstance().endUse(deviceId);

        LyraConnection2.ConnectParams params = callback.params;
        // WLAN is retried only while the connection is not released, the code is not terminal, the
        // request used the dispatcher's default package, and the code is not 17007; codes 1, 2,
        // 888 and 6 also rule it out. Example: any code from a PC manager request is mapped and
        // reported at once.
        boolean tryWlan = !callback.connection.delegate.isReleased()
                && !isTerminalErrorCode
                && params.pkgName.equals(ChannelDispatcher.packageName)
                && errorCode != 17007;
        if (tryWlan && (errorCode == 1 || errorCode == 2 || errorCode == 888 || errorCode == 6)) {
            tryWlan = false;
        }

        params.retryWithWlan = tryWlan;
        // Must be set before wlanConnect runs. Its failure handler reports this code, not its
        // own, whenever the code is nonzero.
        params.p2pFailedCode = errorCode;
        if (params.retryWithWlan) {
            callback.connection.wlanConnect(params);
        } else {
            // Without a retry the code is mapped here. p2pFailedCode was just set, so the mapping
            // sees this error.
            callback.connection.getListener().onChannelCreateFailed(deviceId, serviceName, channelId, LyraConnection2.mapP2pConflictCode(params));
        }
    }


    @Override
    public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
    }

    @Override
    public void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfo) {
        LyraConnection2.ConnectParams params = callback.params;
        // The channel id is saved so that a failure reported after WLAN fallback can name the P2P
        // channel.
        params.channelId = channelId;
        params.p2pConfirmInfo = confirmInfo;
        MiShareLogger.info("LyraConnection", "p2pConnect()/onChannelConfirmV2(), channelId=" + channelId
                + ", deviceId=" + deviceId + ", serviceName=" + serviceName + ", clientP2pUsedBy=" + callback.params.clientP2pUsedBy);

        // The confirm is accepted at once with 0 and reported with true as the first flag.
        callback.connection.getChannelManager().confirmChannel(channelId, 0);
        callback.connection.notifyConfirm(true, confirmInfo);
    }

    @Override
    public void onChannelReceive(Channel channel, Packet packet) {
        MiShareLogger.info("LyraConnection", "p2pConnect()/onChannelReceive(), channelId=" + channel.getChannelId()
                + ", pktType=" + packet.getPacketType());
        callback.connection.getListener().onChannelReceive(channel, packet);
    }

    @Override
    public void onChannelRelease(Channel channel, int errorCode) {
        MiShareLogger.info("LyraConnection", "p2pConnect()/onChannelRelease(), channelId=" + channel.getChannelId()
                + ", deviceId=" + channel.getDeviceId() + ", serviceName=" + channel.getServiceName()
                + ", errorCode=" + errorCode);

        // Releasing the channel also ends the usage claim; a successful creation keeps the claim
        // until then.
        LyraP2pUsage.getInstance().endUse(channel.getDeviceId());
        callback.connection.getListener().onChannelRelease(channel, errorCode);
    }

    @Override
    public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
        MiShareLogger.info("LyraConnection", "p2pConnect()/onChannelTransferProgressUpdate(), channelId=" + channel.getChannelId()
                + ", pktType=" + packet.getPacketType() + ", transState=" + progress.getTransferState()
                + ", transProgress=" + progress.getTransferredLength() + "/" + progress.getTotalLength());
        callback.connection.getListener().onChannelTransferProgressUpdate(channel, packet, progress);
    }
}
