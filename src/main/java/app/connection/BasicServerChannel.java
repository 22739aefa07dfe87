/*
 * Listening channel whose delegate is a BasicP2pConnection bound to the task, this listener and
 * the given channel name.
 */
package app.connection;

import nfc.task.ShareTask;

class BasicServerChannel extends ListenLyraConnection {
    public BasicServerChannel(ShareTask shareTask, String channel) {
        super(shareTask, channel);
    }

    @Override
    protected ChannelProxy createDelegate(String channel) {
        return new BasicP2pConnection(task, this, channel);
    }
}
