/*
 * Client-side front end that binds to a separate connectivity service and forwards advertising,
 * discovery, connection and file-transfer requests to it. Public methods must run on the main
 * thread, and most also need bind() first. Each request becomes a message on a main-looper
 * handler. While the service is not connected, the handler keeps copies of those messages in a
 * pending list, which stop and disconnect calls may edit, and replays them in order once
 * onServiceConnected fires. Session objects double as binder callbacks and post results back to
 * the main thread before calling the caller's listener.
 */
package com.miui.mishare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.miui.mishare.file.FileInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Connectivity {
    /**
     * Process-wide singleton, published through volatile so the double-checked lock in getInstance
     * sees a fully built object.
     */
    private static volatile Connectivity instance;

    /**
     * The system delivers these callbacks on the main thread, which lets them touch the handler's
     * pending list without locks.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Connectivity.this.service = IConnectivity.Stub.asInterface(service);
            // Queued requests are replayed before the listener hears of the connection, so
            // operations issued before the bind completed reach the service in their original
            // order, ahead of anything onConnected sends.
            handler.flushPending();
            if (listener != null) {
                listener.onConnected();
            } else {
                // If unbind() ran while the service was still null, its unbind message was
                // dropped; calling it again now really releases the binding, after the replayed
                // messages have been handled.
                unbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing service makes the handler queue later requests again until a new connection
            // arrives; no timeout is armed for that wait.
            service = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    };

    /**
     * Message codes for the handler; code 1, used by bind(), has no constant, so new codes must
     * avoid it.
     */
    private static final int MSG_UNBIND_SERVICE = 2;
    private static final int MSG_START_ADV = 3;
    private static final int MSG_STOP_ADVERTISING = 4;
    private static final int MSG_START_DISCOVERY = 5;
    private static final int MSG_STOP_DISCOVERY = 6;
    private static final int MSG_CONNECT = 7;
    private static final int MSG_ACCEPT_CONNECTION = 8;
    private static final int MSG_DISCONNECT = 9;
    private static final int MSG_AUTHORIZE = 10;
    private static final int MSG_SEND_FILE = 11;
    private static final int MSG_GET_THUMB_2 = 12;
    private static final int MSG_RECEIVE_FILE = 13;
    private static final int MSG_CANCEL = 14;
    private static final int MSG_CLEAN_UP = 15;

    /**
     * Runs 10 s after a bind request if the service never connects. It drops every queued
     * operation, and advertising and discovery sessions whose start was dropped are forgotten.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            for (Object o : handler.pendingMessages) {
                Message message = (Message) o;
                if (message.what == MSG_START_ADV) {
                    // Forgetting the session lets the same listener start again; otherwise
                    // startAdvertising would return early for a session that never began.
                    advertisingSessions.remove(((AdvertisingSession) message.obj).listener);
                } else if (message.what == MSG_START_DISCOVERY) {
                    discoverySessions.remove(((DiscoverySession) message.obj).listener);
                }
            }
            handler.pendingMessages.clear();
            Toast.makeText(context, "Bind service timeout. Previous operations lost.", Toast.LENGTH_SHORT)
                    .show();
        }
    };

    private final Context context;
    private final ConnectivityHandler handler;
    /**
     * Set by bind() and cleared by unbind(); checkBound() treats null as not bound even while the
     * service connection is still alive.
     */
    private ConnectionStateListener listener;
    /**
     * Binder proxy to the service, non-null only between onServiceConnected and an unbind or
     * disconnect; the handler uses null to decide whether to queue a message.
     */
    private IConnectivity service;

    /**
     * Raw maps, read and written on the main thread: advertising and discovery sessions are keyed
     * by listener, connection sessions by RemoteDevice, and thumbnail callbacks by file id.
     */
    private final Map advertisingSessions = new HashMap();
    private final Map discoverySessions = new HashMap();
    private final Map connections = new HashMap();
    private final Map thumbnailCallbacks = new HashMap();

    /**
     * Private; the shared instance comes from getInstance.
     */
    private Connectivity(Context context) {
        this.context = context;
        handler = new ConnectivityHandler();
    }

    /**
     * Checks only that bind() was called and unbind() was not; requests made before the service
     * connects are queued rather than rejected.
     */
    private void checkBound() {
        if (listener == null) {
            throw new RuntimeException("You must call this method between bind() and unbind()");
        }
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("You must call this method on the main thread");
        }
    }

    /**
     * Double-checked locking creates one instance and keeps only the application context, so the
     * first caller's Context is not held; later calls ignore their argument.
     */
    public static Connectivity getInstance(Context context) {
        if (instance == null) {
            synchronized (Connectivity.class) {
                if (instance == null) {
                    instance = new Connectivity(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void startAdvertising(AdvertisingConfig config, AdvertisingListener listener) {
        // A listener that is already advertising makes this call a silent no-op, and that check
        // comes before the thread and bind checks.
        if (advertisingSessions.get(listener) != null) return;
        checkMainThread();
        checkBound();
        AdvertisingSession session = new AdvertisingSession(config, listener);
        // The session is recorded before the message is sent, so stopAdvertising can find it even
        // while the start is still pending.
        advertisingSessions.put(listener, session);
        handler.obtainMessage(MSG_START_ADV, session).sendToTarget();
    }

    /**
     * No duplicate check here: a second call with the same listener replaces the map entry and
     * sends another start.
     */
    public void startDiscovery(DiscoveryConfig config, DiscoveryListener2 listener) {
        checkMainThread();
        checkBound();
        DiscoverySession session = new DiscoverySession(config, listener);
        discoverySessions.put(listener, session);
        handler.obtainMessage(MSG_START_DISCOVERY, session).sendToTarget();
    }

    public void stopAdvertising(AdvertisingListener listener) {
        checkMainThread();
        checkBound();
        AdvertisingSession session = (AdvertisingSession) advertisingSessions.get(listener);
        if (session == null) {
            Log.w("Connectivity", "not found");
        } else {
            // Removed up front, so a repeated stop finds nothing and only logs.
            advertisingSessions.remove(listener);
            boolean found = false;
            int i = 0;
            // If the start is still waiting for the service, deleting it cancels the whole
            // session. For example, start then stop before the bind completes sends neither
            // request to the service.
            while (true) {
                if (i >= handler.pendingMessages.size()) {
                    break;
                }
                Message message = (Message) handler.pendingMessages.get(i);
                if (message.what == MSG_START_ADV
                        && ((AdvertisingSession) message.obj).listener.equals(listener)) {
                    handler.pendingMessages.remove(i);
                    found = true;
                    break;
                }
                i++;
            }
            if (!found) {
                // The start has already gone to the handler or the service, so an explicit stop
                // has to follow it.
                handler.obtainMessage(MSG_STOP_ADVERTISING, session).sendToTarget();
            }
        }
    }

    public void stopDiscovery(DiscoveryListener2 listener) {
        checkMainThread();
        checkBound();
        DiscoverySession session = (DiscoverySession) discoverySessions.get(listener);
        // An unknown listener is ignored without logging.
        if (session == null) return;

        discoverySessions.remove(listener);
        boolean found = false;
        // Same pending-start cancellation as in stopAdvertising: a queued start is removed instead
        // of sending a stop.
        for (int i = 0; i < handler.pendingMessages.size(); i++) {
            Message message = (Message) handler.pendingMessages.get(i);
            if (message.what == MSG_START_DISCOVERY
                    && ((DiscoverySession) message.obj).listener.equals(listener)) {
                handler.pendingMessages.remove(i);
                found = true;
                break;
            }
        }
        if (!found) {
            handler.obtainMessage(MSG_STOP_DISCOVERY, session).sendToTarget();
        }
    }

    public void unbind() {
        checkMainThread();
        // Clearing the listener makes checkBound fail at once. The maps are cleared only when the
        // handler processes the unbind; if the service is not yet connected that message is
        // dropped, and onServiceConnected unbinds instead unless bind() was called again.
        listener = null;
        handler.sendEmptyMessage(MSG_UNBIND_SERVICE);
    }

    public DeviceConnection acceptConnection(RemoteDevice device, ConnectionConfig config, ConnectionListener listener) {
        checkMainThread();
        checkBound();
        ConnectionSession session;
        // An existing session is reused, so the same DeviceConnection comes back; its config is
        // cleared and its listener swapped for the new one.
        if (connections.get(device) != null) {
            session = (ConnectionSession) connections.get(device);
            session.setConfig(null);
            session.connection.setListener(listener);
        } else {
            // The DeviceConnection keeps the config, but the session stores null because accepting
            // sends only the device id and callback.
            DeviceConnection connection = new DeviceConnection(this, device, listener, config);
            session = new ConnectionSession(device.getDeviceId(), null, connection);
            connections.put(device, session);
        }
        handler.obtainMessage(MSG_ACCEPT_CONNECTION, session).sendToTarget();
        return session.connection;
    }

    public void authorize(RemoteDevice device) {
        checkMainThread();
        checkBound();
        // Nothing is sent when no connection session exists for the device.
        ConnectionSession session = (ConnectionSession) connections.get(device);
        if (session == null) {
            return;
        }
        handler.obtainMessage(MSG_AUTHORIZE, session).sendToTarget();
    }

    public void bind(ConnectionStateListener listener) {
        checkMainThread();
        this.listener = listener;
        // Message 1 makes the handler call bindService; if the service is already connected it
        // only logs, so a second bind just swaps the listener.
        handler.sendEmptyMessage(1);
    }

    public void cancel(RemoteDevice device, String fileId) {
        checkMainThread();
        checkBound();
        // Needs no session; the device and file id travel as a Pair, and only the device id
        // reaches the service.
        handler.obtainMessage(MSG_CANCEL, Pair.create(device, fileId)).sendToTarget();
    }

    public void cleanUp() {
        checkMainThread();
        checkBound();
        handler.sendEmptyMessage(MSG_CLEAN_UP);
    }

    public DeviceConnection connect(RemoteDevice device, ConnectionConfig config, ConnectionListener listener) {
        checkMainThread();
        checkBound();
        ConnectionSession session;
        // Reuses an existing session, replacing both its config and listener, so repeated connects
        // return the same DeviceConnection.
        if (connections.get(device) != null) {
            session = (ConnectionSession) connections.get(device);
            session.setConfig(config);
            session.connection.setListener(listener);
        } else {
            DeviceConnection connection = new DeviceConnection(this, device, listener, config);
            session = new ConnectionSession(device.getDeviceId(), config, connection);
            connections.put(device, session);
        }
        handler.obtainMessage(MSG_CONNECT, session).sendToTarget();
        return session.connection;
    }

    public void disconnect(RemoteDevice device) {
        checkMainThread();
        checkBound();
        // The session is removed at once, so later calls for this device build a fresh one.
        ConnectionSession session = (ConnectionSession) connections.remove(device);
        if (session != null) {
            boolean found = false;
            for (int i = 0; i < handler.pendingMessages.size(); i++) {
                Message message = (Message) handler.pendingMessages.get(i);
                int msgType = message.what;
                // Matched by identity, so only the queued connect or accept for this exact session
                // is cancelled; the service never saw it, so no disconnect is sent.
                if ((msgType == MSG_CONNECT || msgType == MSG_ACCEPT_CONNECTION) && message.obj == session) {
                    handler.pendingMessages.remove(i);
                    found = true;
                    break;
                }
            }
            if (found) return;
        }
        // Otherwise the disconnect goes out by device id, even when no session existed for the
        // device.
        handler.obtainMessage(MSG_DISCONNECT, device.getDeviceId()).sendToTarget();
    }

    public void getThumbnail(RemoteDevice device, String fileId, IThumbnailCallback2 callback) {
        checkMainThread();
        checkBound();
        ConnectionSession session = (ConnectionSession) connections.get(device);
        if (session == null) {
            return;
        }
        // The callback waits in a map keyed by file id and is taken out when the message runs; a
        // second request for the same id before then replaces the stored callback, and the later
        // message then finds none.
        thumbnailCallbacks.put(fileId, callback);
        handler.obtainMessage(MSG_GET_THUMB_2, fileId).sendToTarget();
    }

    public void receiveFile(RemoteDevice device, String sessionId, int index, FileTransferListener listener) {
        checkMainThread();
        checkBound();
        ConnectionSession session = (ConnectionSession) connections.get(device);
        if (session == null) return;
        // The sessionId fills the file-path slot and index fills mode for the service's
        // receiveFile call.
        FileTransferSession transferSession = new FileTransferSession(device.getDeviceId(), sessionId, index, listener);
        handler.obtainMessage(MSG_RECEIVE_FILE, transferSession).sendToTarget();
    }

    /**
     * Called by DeviceConnection when a connection fails with an error other than 2.
     */
    void removeConnection(DeviceConnection connection) {
        connections.remove(connection.getDevice());
    }

    /**
     * Runs the runnable on the main-looper handler; session and connection callbacks use this to
     * leave the binder thread.
     */
    void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void sendFile(RemoteDevice device, String fileId, FileTransferListener listener, FileTransferConfig config) {
        checkMainThread();
        checkBound();
        ConnectionSession session = (ConnectionSession) connections.get(device);
        if (session == null) {
            return;
        }
        // The send constructor fixes mode at 0.
        FileTransferSession transferSession = new FileTransferSession(device.getDeviceId(), fileId, listener, config);
        handler.obtainMessage(MSG_SEND_FILE, transferSession).sendToTarget();
    }

    public interface ConnectionStateListener {
        void onConnected();
        void onDisconnected();
    }

    private class ConnectivityHandler extends Handler {
        /**
         * Holds copies of messages that arrive while the service is null, in arrival order. The
         * stop and disconnect methods scan and edit it directly, which works because every access
         * happens on the main thread.
         */
        private final LinkedList pendingMessages;

        ConnectivityHandler() {
            // Bound to the main looper, so every message and posted runnable runs on the main
            // thread, matching checkMainThread.
            super(context.getMainLooper());
            pendingMessages = new LinkedList();
        }

        /**
         * Messages are sent to the back of the handler queue rather than handled inline, which
         * keeps their order; the timeout is cancelled because the service has arrived.
         */
        void flushPending() {
            while (!pendingMessages.isEmpty()) {
                sendMessage((Message) pendingMessages.poll());
            }
            removeCallbacks(timeoutTask);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                if (service != null) {
                    Log.w("Connectivity", "already bound");
                    return;
                } else {
                    Log.d("Connectivity", "handleMessage: 1");
                    Intent intent = new Intent();
                    intent.setClassName("com.miui.mishare.connectivity", "com.miui.mishare.connectivity.ConnectivityService");
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    // Arms the 10 s timeout, which flushPending cancels when the connection
                    // arrives.
                    handler.postDelayed(timeoutTask, 10000L);
                }
            } else if (service == null) {
                // Keep a copy until the service is bound; unbind requests are dropped.
                if (message.what != MSG_UNBIND_SERVICE) {
                    // A copy is needed because the looper recycles the original message after
                    // handleMessage returns.
                    Message newMsg = obtainMessage();
                    newMsg.copyFrom(message);
                    pendingMessages.add(newMsg);
                }
            } else {
                Log.d("Connectivity", "handleMessage: " + message.what);
                // A RemoteException from any call is logged and the message dropped, with no retry
                // or listener callback.
                try {
                    switch (message.what) {
                        case MSG_UNBIND_SERVICE:
                            context.unbindService(serviceConnection);
                            // Clearing every map means later stop or disconnect calls for old
                            // sessions find nothing; with service null, new requests queue until
                            // the next bind.
                            service = null;
                            discoverySessions.clear();
                            advertisingSessions.clear();
                            connections.clear();
                            thumbnailCallbacks.clear();
                            break;
                        case MSG_START_ADV:
                            ((AdvertisingSession) message.obj).start();
                            break;
                        case MSG_STOP_ADVERTISING:
                            ((AdvertisingSession) message.obj).stop();
                            break;
                        case MSG_START_DISCOVERY:
                            ((DiscoverySession) message.obj).start();
                            break;
                        case MSG_STOP_DISCOVERY:
                            ((DiscoverySession) message.obj).stop();
                            break;
                        case MSG_CONNECT:
                            ((ConnectionSession) message.obj).connect();
                            break;
                        case MSG_ACCEPT_CONNECTION:
                            ((ConnectionSession) message.obj).accept();
                            break;
                        case MSG_DISCONNECT:
                            service.disconnect((String) message.obj);
                            break;
                        case MSG_AUTHORIZE:
                            ((ConnectionSession) message.obj).authorize();
                            break;
                        case MSG_SEND_FILE:
                            ((FileTransferSession) message.obj).send();
                            break;
                        case MSG_GET_THUMB_2:
                            // The callback is removed as it is passed, so each stored callback is
                            // used once.
                            service
                                    .getThumbnail((String) message.obj, (IThumbnailCallback2) thumbnailCallbacks.remove(message.obj));
                            break;
                        case MSG_RECEIVE_FILE:
                            ((FileTransferSession) message.obj).receive();
                            break;
                        case MSG_CANCEL:
                            Pair pair = (Pair) message.obj;
                            service
                                    .cancel(((RemoteDevice) pair.first).getDeviceId(), (String) pair.second);
                            break;
                        case MSG_CLEAN_UP:
                            service.cleanUp();
                            break;
                    }
                } catch (RemoteException e) {
                    Log.e("Connectivity", "", e);
                }
            }
        }
    }

    /**
     * Binder callback for one advertising request that holds the caller's listener; each callback
     * is posted to the main thread before it reaches the listener.
     */
    private class AdvertisingSession extends IAdvertisingCallback.Stub {
        private final AdvertisingConfig config;
        private final AdvertisingListener listener;

        AdvertisingSession(AdvertisingConfig config, AdvertisingListener listener) {
            this.config = config;
            this.listener = listener;
        }

        void start() {
            try {
                service.startAdvertising(config, this);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        void stop() {
            try {
                service.stopAdvertising(this);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        @Override
        public void onAdvertiseFailure(final int reason) {
            post(new Runnable() {
                @Override
                public void run() {
                    // A failed session is forgotten, so the same listener may call
                    // startAdvertising again.
                    advertisingSessions.remove(listener);
                    listener.onAdvertiseFailure(reason);
                }
            });
        }

        @Override
        public void onAdvertiseSuccess() {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdvertiseSuccess();
                }
            });
        }

        @Override
        public void onDeviceConnecting(final RemoteDevice device, final ConnectionConfig config) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceConnecting(device, config);
                }
            });
        }
    }

    /**
     * Same pattern as AdvertisingSession, applied to discovery; only a failure drops the session
     * from the map.
     */
    private class DiscoverySession extends IDiscoveryCallback.Stub {
        private final DiscoveryConfig config;
        private final DiscoveryListener2 listener;

        DiscoverySession(DiscoveryConfig config, DiscoveryListener2 listener) {
            this.config = config;
            this.listener = listener;
        }

        void start() {
            try {
                service.startDiscovery(config, this);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        void stop() {
            try {
                service.stopDiscovery(this);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        @Override
        public void onDeviceChanged(final RemoteDevice device) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceChanged(device);
                }
            });
        }

        @Override
        public void onDeviceLost(final String deviceId) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceLost(deviceId);
                }
            });
        }

        @Override
        public void onDiscoverFailure(final int reason) {
            post(new Runnable() {
                @Override
                public void run() {
                    discoverySessions.remove(listener);
                    listener.onDiscoverFailure(reason);
                }
            });
        }
    }

    /**
     * Per-device record kept in connections: it holds the DeviceConnection whose callback stub
     * goes to the service, and the config that connect sends.
     */
    private class ConnectionSession {
        private ConnectionConfig config;
        private DeviceConnection connection;
        private final String deviceId;

        ConnectionSession(String deviceId, ConnectionConfig config, DeviceConnection connection) {
            this.deviceId = deviceId;
            this.config = config;
            this.connection = connection;
        }

        void accept() {
            try {
                service.acceptConnection(deviceId, connection.getCallback());
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        void authorize() {
            try {
                service.authorize(deviceId);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        void connect() {
            try {
                service.connect(deviceId, config, connection.getCallback());
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        void setConfig(ConnectionConfig config) {
            this.config = config;
        }
    }

    /**
     * Binder callback for one send or receive; filePath holds the file id for sends and the
     * session id for receives. Unlike the other sessions, its methods call the listener directly
     * without posting, so they run on the binder thread that delivers them.
     */
    private class FileTransferSession extends IFileTransferCallback.Stub {
        private final FileTransferConfig config;
        private final FileTransferListener listener;
        private final String deviceId;
        /**
         * Holds the receive index for receives; for sends it is 0 and send() does not pass it.
         */
        private final int mode;
        private String filePath;

        FileTransferSession(String deviceId, String fileId, int mode, FileTransferListener listener) {
            this.deviceId = deviceId;
            this.config = null;
            this.listener = listener;
            this.filePath = fileId;
            this.mode = mode;
        }

        FileTransferSession(String deviceId, String fileId, FileTransferListener listener, FileTransferConfig config) {
            this.deviceId = deviceId;
            this.listener = listener;
            this.config = config;
            this.filePath = fileId;
            this.mode = 0;
        }

        void receive() {
            try {
                service.receiveFile(deviceId, filePath, mode, this);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        void send() {
            try {
                service.sendFile(deviceId, filePath, this, config);
            } catch (RemoteException e) {
                Log.e("Connectivity", "", e);
            }
        }

        @Override
        public void onCancelled(String fileId, boolean manual, int reason) {
            listener.onCancelled(fileId, manual, reason);
        }

        @Override
        public void onCompleted(String fileId, FileInfo[] files) {
            listener.onCompleted(fileId, files);
        }

        @Override
        public void onConfirmed(String fileId, long fileSize) {
            listener.onConfirmed(fileId, fileSize);
        }

        @Override
        public void onError(String fileId, int errorType, int errorCode) {
            listener.onError(fileId, errorType, errorCode);
        }

        @Override
        public void onFinish(String fileId, int state, long fileSize) {
            listener.onFinish(fileId, state, fileSize);
        }

        @Override
        public void onProgress(String fileId, int index, long transferred, long total) {
            listener.onProgress(fileId, index, transferred, total);
        }

        @Override
        public void onStart(String fileId, int state, long fileSize) {
            listener.onStart(fileId, state, fileSize);
        }
    }
}
