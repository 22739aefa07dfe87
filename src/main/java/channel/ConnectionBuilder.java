package channel;

import android.content.Context;
import android.os.Bundle;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import app.util2.MiShareLogger;

import nfc.task.ShareTask;

/**
 * Base of the app's connections. A connection is started through one of the static starters
 * (of/with/forChannel/create/connectRequest/startRequest), which attach a ConnectCallbackListener
 * and then either connect to a device or start listening. Subclasses report their progress with
 * the notify* methods, which reach that listener.
 */
public abstract class ConnectionBuilder {
    private static final String TAG = "ConnectionBuilder";

    /**
     * Code reported when a connection is asked to do something it cannot (listen on a client,
     * connect on a server).
     */
    private static final int ERROR_UNSUPPORTED = -1001;

    protected final ShareTask task;
    private volatile ConnectCallbackListener listener;
    private volatile boolean closed;

    /**
     * The side of a connection that hears about its own progress. The connection forwards these
     * to its ConnectCallbackListener.
     */
    public interface ConnectionListener {
        void onConnecting(RemoteDevice remoteDevice);

        void onConnected(Connection2 connection, RemoteDevice remoteDevice);

        void onConnectError(int code);

        void handleConfirm(boolean advance, ConfirmInfoV2 confirmInfo);
    }

    /**
     * A connection that waits for the remote side: started with the extras of the request.
     */
    public interface ServerConnectionListener {
        void startListen(Bundle bundle);
    }

    protected ConnectionBuilder(ShareTask task) {
        this.task = task;
    }

    // ---- starters -------------------------------------------------------------------------

    public static Request of(ConnectionBuilder connection) {
        return new Request(connection);
    }

    public static Request with(ConnectionBuilder connection) {
        return new Request(connection);
    }

    public static Request forChannel(ConnectionBuilder connection) {
        return new Request(connection);
    }

    public static Request create(ConnectionBuilder connection) {
        return new Request(connection);
    }

    public static Request connectRequest(ConnectionBuilder connection) {
        return new Request(connection);
    }

    public static Request startRequest(ConnectionBuilder connection) {
        return new Request(connection);
    }

    /**
     * Binds a listener to a connection, then connects or listens.
     */
    public static final class Request {
        private final ConnectionBuilder connection;
        private ConnectCallbackListener callback;

        Request(ConnectionBuilder connection) {
            if (connection == null) {
                throw new IllegalArgumentException("connection is null");
            }
            this.connection = connection;
        }

        public Request setListener(ConnectCallbackListener newListener) {
            this.callback = newListener;
            return this;
        }

        public Request listener(ConnectCallbackListener newListener) {
            return setListener(newListener);
        }

        public Request callback(ConnectCallbackListener newListener) {
            return setListener(newListener);
        }

        public Request setCallback(ConnectCallbackListener newListener) {
            return setListener(newListener);
        }

        /**
         * Client side: connects to the device.
         */
        public void connect(RemoteDevice device) {
            connection.setConnectListener(callback);
            connection.connect(device);
        }

        public void start(RemoteDevice device) {
            connect(device);
        }

        /**
         * Server side: listens with the request's extras (may be null).
         */
        public void start(Bundle bundle) {
            connection.setConnectListener(callback);
            connection.startListen(bundle);
        }

        public void listen(Bundle bundle) {
            start(bundle);
        }
    }

    // ---- lifecycle --------------------------------------------------------------------------

    final void setConnectListener(ConnectCallbackListener newListener) {
        this.closed = false;
        this.listener = newListener;
    }

    /**
     * Connects to the device. Connections that only listen report a failure.
     */
    public void connect(RemoteDevice device) {
        MiShareLogger.warn(TAG, getClass().getSimpleName() + " cannot connect");
        notifyConnectFailed(ERROR_UNSUPPORTED);
    }

    /**
     * Starts waiting for the remote side. Connections that only connect report a failure.
     */
    public void startListen(Bundle bundle) {
        MiShareLogger.warn(TAG, getClass().getSimpleName() + " cannot listen");
        notifyConnectFailed(ERROR_UNSUPPORTED);
    }

    public abstract boolean isConnected();

    /**
     * Ready means connected and not yet closed, so packets can still be exchanged.
     */
    public boolean isReady() {
        return !closed && isConnected();
    }

    /**
     * Tears the connection down. Subclasses close their channels and call super.
     */
    public void disconnect() {
        close();
    }

    /**
     * Marks the connection closed: later connecting/connected/confirm reports are dropped, while
     * failures and disconnects still reach the listener.
     */
    public void close() {
        MiShareLogger.info(TAG, getClass().getSimpleName() + " close");
        closed = true;
    }

    protected final boolean isClosed() {
        return closed;
    }

    /**
     * Disconnects and forgets the listener, so nothing is reported afterwards.
     */
    public void release() {
        disconnect();
        listener = null;
    }

    public Context getContext() {
        Context context = task != null ? task.getContext() : null;
        return context != null ? context : MiShareApplication.getInstance();
    }

    public Context getAppContext() {
        return getContext().getApplicationContext();
    }

    // ---- reports ----------------------------------------------------------------------------

    public void notifyConnecting(RemoteDevice remoteDevice) {
        ConnectCallbackListener current = listener;
        if (current != null && !closed) {
            current.onConnecting(remoteDevice);
        }
    }

    public void notifyConnected(Connection2 connection, RemoteDevice remoteDevice) {
        ConnectCallbackListener current = listener;
        if (current != null && !closed) {
            current.onConnected(connection, remoteDevice);
        }
    }

    public void notifyConnectFailed(int code) {
        ConnectCallbackListener current = listener;
        if (current != null) {
            current.onConnectFailed(code);
        }
    }

    public void notifyDisconnected(int code) {
        ConnectCallbackListener current = listener;
        if (current != null) {
            current.onDisconnected(code);
        }
    }

    public void notifyConfirm(boolean advance, ConfirmInfoV2 confirmInfo) {
        ConnectCallbackListener current = listener;
        if (current != null && !closed) {
            current.onConfirm(advance, confirmInfo);
        }
    }

    // ---- ConnectionListener: a connection's own events go to its listener -----------------------

    public void onConnecting(RemoteDevice remoteDevice) {
        notifyConnecting(remoteDevice);
    }

    public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
        notifyConnected(connection, remoteDevice);
    }

    public void onConnectError(int code) {
        notifyConnectFailed(code);
    }

    public void handleConfirm(boolean advance, ConfirmInfoV2 confirmInfo) {
        notifyConfirm(advance, confirmInfo);
    }
}
