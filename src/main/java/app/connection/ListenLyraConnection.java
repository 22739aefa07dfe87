/*
 * Waits for incoming channels on one service by registering the server-side proxy with that
 * service's dispatcher, and drops that registration again on disconnect.
 */
package app.connection;

import android.os.Bundle;

import app.channel.dispatch.ServerChannelListener;
import app.util2.MiShareLogger;

import nfc.task.ShareTask;

import channel.ConnectionBuilder;

public class ListenLyraConnection extends BaseLyraConnection implements ConnectionBuilder.ServerConnectionListener {

    public ListenLyraConnection(ShareTask task, String serviceName) {
        super(task, serviceName);
    }

    @Override
    protected ChannelProxy createDelegate(String serviceName) {
        return new ServerChannelProxy(task, this, serviceName);
    }

    @Override
    public void startListen(Bundle bundle) {
        MiShareLogger.info("LyraConnection", "doReceiveListen");
        // The cast relies on createDelegate above returning a ServerChannelProxy. Connecting is
        // reported with null because no peer is known until a channel arrives.
        getChannelManager().registerServerListener((ServerChannelListener) getListener());
        notifyConnecting(null);
    }

    @Override
    public void disconnect() {
        MiShareLogger.info("LyraConnection", "disconnect");
        // Unregistering comes before super.disconnect, so the dispatcher stops routing server
        // events to the proxy before its release is scheduled.
        getChannelManager().unregisterServerListener((ServerChannelListener) getListener());
        super.disconnect();
    }
}
