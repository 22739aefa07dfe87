/*
 * Turns channel callbacks for one service name into lifecycle events for a TransferCallback, and
 * keeps the channels it creates in a GlobalDeviceManager. A successful create adds the channel,
 * but the listener hears onCreateSuccess only once, when the manager first reports ready. Create
 * failures are reported only before that point. When a channel is released, it is removed from the
 * manager, and if the proxy is still live, onRelease is reported and teardown is scheduled on the
 * LyraHandler thread. Teardown destroys every tracked channel through the service's dispatcher.
 * After teardown, receive and progress events are dropped, and channels that arrive late are
 * destroyed at once.
 */
package app.connection;

import android.util.Log;

import app.channel.dispatch.ChannelDispatcher;
import app.channel.dispatch.ChannelDispatcherRegistry;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

import java.util.List;

import nfc.task.ShareTask;

public abstract class ChannelProxy implements ChannelListener {
    /**
     * Holds the live channels. Its readiness decides when create success is reported, and its
     * channel ids are what doRelease destroys.
     */
    final GlobalDeviceManager transfer;
    protected final ShareTask manager;
    private final TransferCallback listener;
    private final String serviceName;
    private final String logPrefix;
    /**
     * Set only inside releaseProxy and never cleared, so a released proxy stays released.
     */
    private boolean released = false;
    /**
     * Set to true once, when the first ready creation is reported, and never reset, so
     * onCreateSuccess fires at most once per proxy.
     */
    private boolean connected = false;

    ChannelProxy(ShareTask shareTask, TransferCallback transferCallback, String serviceName) {
        this.manager = shareTask;
        this.listener = transferCallback;
        this.serviceName = serviceName;
        this.logPrefix = "[" + serviceName + "]";
        logDebug("ChLP", "newProxy, class=" + getClass() + ", hash=" + hashCode());
        this.transfer = new GlobalDeviceManager(serviceName);
    }

    /**
     * The flag is set before doRelease runs, so any second call returns at once, even if the first
     * doRelease threw. A throwable is logged rather than passed up to the handler thread.
     */
    private void releaseProxy() {
        if (this.released) {
            return;
        }
        this.released = true;
        try {
            doRelease();
            logDebug("ChLP", "releaseProxy: done, hash=" + hashCode());
        } catch (Throwable t) {
            logDebug("ChLP", "releaseProxy: " + Log.getStackTraceString(t) + ", hash=" + hashCode());
        }
    }

    /**
     * Subclasses can override this to change when onCreateSuccess fires. By default it waits until
     * the manager reports ready.
     */
    protected boolean isReadyToNotify() {
        return this.transfer.isReady();
    }

    /**
     * Destroys each tracked channel id with a reason tag, then releases the manager. A subclass
     * override replaces both steps unless it calls super.
     */
    protected void doRelease() {
        logDebug("ChLP", "doReleaseProxy(), channelIds=" + this.transfer.getChannelIds() + ", hash=" + hashCode());
        for (int channelId : this.transfer.getChannelIds()) {
            logDebug("ChLP", "doReleaseProxy()/destroyChannel, channelId=" + channelId + ", hash=" + hashCode());
            getChannelManager().destroyChannel(channelId, "doReleaseProxy");
        }
        logDebug("ChLP", "doReleaseProxy()/releaseTransfer, hash=" + hashCode());
        this.transfer.release();
    }

    protected final TransferCallback getListener() {
        return this.listener;
    }

    public boolean hasTransfer() {
        return this.transfer.hasChannels();
    }

    /**
     * True only after the first ready creation has been reported and before release.
     */
    public final boolean isConnected() {
        return (isReleased() || !this.connected) ? false : true;
    }

    protected void logWarn(String tag, String msg) {
        this.manager.logWarning(tag, this.logPrefix + msg);
    }

    protected void logDebug(String tag, String msg) {
        this.manager.logInfo(tag, this.logPrefix + msg);
    }

    /**
     * Looked up by service name on every call instead of being cached.
     */
    protected ChannelDispatcher getChannelManager() {
        return ChannelDispatcherRegistry.getDispatcher(this.serviceName);
    }

    protected final boolean isReleased() {
        return this.released;
    }

    /**
     * Runs releaseProxy inline when already on the LyraHandler looper and posts it otherwise, so
     * doRelease always runs on that handler's thread.
     */
    public final void scheduleRelease() {
        logDebug("ChLP", "releaseProxy(), channelIds=" + this.transfer.getChannelIds() + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        LyraHandler.getInstance().runOrPost(this::releaseProxy);
    }

    /**
     * The released check only catches a teardown that has already run. Until the posted
     * releaseProxy executes, each further channel release reports onRelease again.
     */
    protected void releaseProxyIfNecessary(int channelId, int code) {
        logDebug("ChLP", "releaseProxyIfNecessary(), channelId=" + channelId + ", code=" + code + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        if (isReleased()) {
            logDebug("ChLP", "releaseProxyIfNecessary()/alreadyReleased!");
            return;
        }
        logDebug("ChLP", "releaseProxyIfNecessary()/notifyTransferRelease, hash=" + hashCode());
        getListener().onRelease(this.transfer, code);
        scheduleRelease();
    }

    @Override
    public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
        // The V1 confirm path only logs; confirmations are handled through onChannelConfirmV2.
        logWarn("ChLP", "Here impossible!");
    }

    @Override
    public void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmInfoV2) {
        logDebug("ChLP", "onChannelConfirmV2(), channelId=" + channelId + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        // Confirms the channel with result 0 before telling the listener, whether or not the proxy
        // is released.
        getChannelManager().confirmChannel(channelId, 0);
        getListener().onConfirm(confirmInfoV2);
    }

    @Override
    public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        logDebug("ChLP", "onChannelCreateFailed(), serviceName=" + serviceName + ", channelId=" + channelId + ", error=" + errorCode + ", connected=" + this.connected + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        // Failures that arrive after a connection has been reported, or after release, are only
        // logged.
        if (!isReleased() && !this.connected) {
            logDebug("ChLP", "onChannelCreateFailed()/notifyTransferCreateFailed, hash=" + hashCode());
            getListener().onCreateFailed(deviceId, serviceName, errorCode);
        }
    }

    @Override
    public void onChannelCreateSuccess(Channel channel) {
        logDebug("ChLP", "onChannelCreateSuccess(), channelId=" + channel.getChannelId() + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        // A channel created after release is destroyed instead of tracked, so it is not left open.
        if (isReleased()) {
            logDebug("ChLP", "onChannelCreateSuccess()/destroyChannel, channelId=" + channel.getChannelId() + ", hash=" + hashCode());
            getChannelManager().destroyChannel(channel.getChannelId(), "proxyReleased!");
            return;
        }
        this.transfer.addChannel(channel);
        // Every live channel is tracked, but only the first ready moment notifies. For example, if
        // isReady is false after channel 1 and true after channel 2, only the second call
        // notifies, and any later channel is just added.
        if (this.connected || !isReadyToNotify()) {
            return;
        }
        this.connected = true;
        logDebug("ChLP", "onChannelCreateSuccess()/notifyTransferCreateSuccess, hash=" + hashCode());
        getListener().onCreateSuccess(this.transfer);
    }

    @Override
    public void onChannelReceive(Channel channel, Packet packet) {
        logDebug("ChLP", "onChannelReceive(), channelId=" + channel.getChannelId() + ", pktType=" + packet.getPacketType() + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        if (isReleased()) {
            return;
        }
        logDebug("ChLP", "onChannelReceive()/notifyTransferReceive, hash=" + hashCode());
        this.transfer.notifyReceive(channel, packet);
    }

    @Override
    public void onChannelRelease(Channel channel, int reason) {
        logDebug("ChLP", "onChannelRelease(), channelId=" + channel.getChannelId() + ", code=" + reason + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        // Removes the channel even when already released, then hands off to
        // releaseProxyIfNecessary, so losing any single channel tears down the whole proxy.
        this.transfer.removeChannel(channel);
        releaseProxyIfNecessary(channel.getChannelId(), reason);
    }

    @Override
    public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress packetTransferProgress) {
        logDebug("ChLP", "onChannelTransferProgressUpdate(), channelId=" + channel.getChannelId() + ", pktType=" + packet.getPacketType() + ", transState=" + packetTransferProgress.getTransferState() + ", transProgress=" + packetTransferProgress.getTransferredLength() + "/" + packetTransferProgress.getTotalLength() + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        // Progress updates after release are dropped without reaching the manager.
        if (isReleased()) {
            return;
        }
        logDebug("ChLP", "onChannelTransferProgressUpdate()/notifyTransferProgressUpdate, hash=" + hashCode());
        this.transfer.notifyProgressUpdate(channel, packet, packetTransferProgress);
    }
}
