/*
 * Abstract connection that is also a ConnectionBuilder listener and builds each per-channel
 * delegate as a ClientChannelProxy bound to its task and to itself.
 */
package app.connection;

import channel.ConnectionBuilder;

import nfc.task.ShareTask;

abstract class ChannelConnection extends BaseLyraConnection implements ConnectionBuilder.ConnectionListener {
    public ChannelConnection(ShareTask shareTask, String serviceName) {
        super(shareTask, serviceName);
    }

    @Override
    protected ChannelProxy createDelegate(String channelName) {
        return new ClientChannelProxy(this.task, this, channelName);
    }
}
