/*
 * Gives each connection a ConnectionBuilder base built from a ShareTask. It also provides abstract
 * client and server variants, which additionally implement the builder's ConnectionListener or
 * ServerConnectionListener.
 */
package app.connection;

import nfc.task.ShareTask;
import channel.ConnectionBuilder;

public abstract class BaseConnection extends ConnectionBuilder {

    public BaseConnection(ShareTask task) {
        super(task);
    }

    public abstract static class ClientConnection extends BaseConnection implements ConnectionBuilder.ConnectionListener {
        public ClientConnection(ShareTask task) {
            super(task);
        }
    }

    public abstract static class ServerConnection extends BaseConnection implements ConnectionBuilder.ServerConnectionListener {
        public ServerConnection(ShareTask task) {
            super(task);
        }

    }
}
