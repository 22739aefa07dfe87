/*
 * Client-side channel proxy that remembers the id reported when a channel is created. On release
 * it destroys that channel, unless the transfer keeps its channels, and then runs the base
 * release.
 */
package app.connection;

import com.xiaomi.continuity.channel.Channel;

import app.channel.dispatch.ChannelCreateListener;

import stats.StatTracker;

import nfc.task.ShareTask;

class ClientChannelProxy extends ChannelProxy implements ChannelCreateListener {
    /**
     * Stays -1 until onChannelCreated reports an id, and doRelease destroys a channel only when
     * this is zero or more.
     */
    private int channelId = -1;

    public ClientChannelProxy(ShareTask shareTask, TransferCallback transferCallback, String serviceName) {
        super(shareTask, transferCallback, serviceName);
    }

    @Override // ChannelCreateListener
    public void onChannelCreated(int id) {
        logDebug("ClientChLP", "onChannelCreateStarted(), channelId=" + id + ", proxyReleased=" + isReleased() + ", hash=" + hashCode());
        channelId = id;
    }

    @Override
    protected void doRelease() {
        logDebug("ClientChLP", "doReleaseProxy(), channelIds=" + transfer.getChannelIds() + ", hash=" + hashCode());
        if (!transfer.isChannelKept() && channelId >= 0) {
            logDebug("ClientChLP", "doReleaseProxy()/destroyChannel, channelId=" + channelId + ", hash=" + hashCode());
            getChannelManager().destroyChannel(channelId, "doReleaseProxy");
        }
        super.doRelease();
    }

    @Override
    public void onChannelRelease(Channel channel, int reason) {
        super.onChannelRelease(channel, reason);
        // Releases with reason 52014 or 52011 are not recorded as p2p errors, and any other reason
        // is tracked.
        if (reason != 52014 && reason != 52011) {
            StatTracker.trackP2pError("p2p通道异常释放 : " + reason);
        }
    }
}
