/*
 * Base for a send or receive session tied to one ShareTask and one ConnectionBuilder. connect and
 * start hand an internal listener to the builder. Its callbacks store the connection and forward
 * to overridable methods, which fan out to registered listeners on the main thread. finish sets a
 * flag that suppresses most later notifications. doRelease drops the connection, releases the
 * builder and clears the listeners, and messages become Packets through ProtocolCodec.
 */
package mishare.transfer2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.MessageLite;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.constant.ConnectMediumType;

import app.util2.MiShareLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import nfc.task.ShareTask;
import channel.ConnectCallbackListener;
import channel.Connection2;
import channel.ConnectionBuilder;
import channel.ResponseCallback;

public abstract class SendReceiveSession<L extends SendCallback> {
    /**
     * Every access locks on this list itself.
     */
    private final List<L> listeners;
    protected final ShareTask service;
    /**
     * Null until a non-null connection arrives and again after doRelease; readers copy it into a
     * local first so a concurrent release cannot null it between the check and the call.
     */
    protected Connection2 connection;
    protected final ConnectionBuilder connector;
    /**
     * Only ever set to true here; a released session is not marked finished unless finish is
     * called.
     */
    private AtomicBoolean finished;
    private Handler handler;
    private final Context context;

    private final ConnectCallbackListener connectListener = new ConnectCallbackListener() {
        @Override
        public void onConfirm(boolean confirmed, ConfirmInfoV2 confirmInfoV2) {
            SendReceiveSession.this.onConfirm(confirmed, confirmInfoV2);
        }

        @Override
        public void onConnected(Connection2 newConnection, RemoteDevice remoteDevice) {
            // A null connection is only logged and no listener is told.
            if (newConnection != null) {
                connection = newConnection;
                SendReceiveSession.this.onConnected(newConnection, remoteDevice);
                return;
            }
            MiShareLogger.error("SendAndReceiver", "onConnected transfer is null");
        }

        @Override
        public void onConnectFailed(int code) {
            SendReceiveSession.this.onConnectFailed(code);
        }

        @Override
        public void onDisconnected(int code) {
            MiShareLogger.info("SendAndReceiver", "onConnectReleased");
            SendReceiveSession.this.onConnectReleased(code);
        }

        @Override
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info("SendAndReceiver", "onConnecting");
            // The session id comes from the task's uuid, not from the connection builder.
            SendReceiveSession.this.onConnecting(getSessionId(), remoteDevice);
        }
    };

    public SendReceiveSession(ShareTask shareTask, ConnectionBuilder connectionBuilder) {
        service = shareTask;
        listeners = new ArrayList<>();
        finished = new AtomicBoolean(false);
        handler = new Handler(Looper.getMainLooper());
        Context applicationContext = MiShareApplication.getInstance();
        context = applicationContext;
        connector = connectionBuilder;
        shareTask.logInfo("SendAndReceiver", "newSendAndReceiver, class=" + getClass());
    }

    protected Context getContext() {
        return context;
    }

    public final String getSessionId() {
        return service.getUuid();
    }

    public boolean isConnected() {
        Connection2 current = connection;
        if (current != null) {
            return current.isConnected();
        }
        return false;
    }

    public boolean isChannelReady() {
        return connector.isReady();
    }


    public boolean isFinished() {
        return finished.get();
    }

    protected void onConfirm(boolean confirmed, ConfirmInfoV2 confirmInfoV2) {
        MiShareLogger.info("SendAndReceiver", "onConfirm:" + confirmed + ", isFinish=" + isFinished());
        // Short-circuiting means confirmInfoV2 is read only when the session is unfinished and
        // confirmed; only platform type 5 over P2P triggers onDefault.
        if (!isFinished() && confirmed && confirmInfoV2.getDevicePlatformType() == 5 && confirmInfoV2.getMediumType() == ConnectMediumType.P2P) {
            SendReceiveSession.this.notifyListeners(SendCallback::onDefault);
        }
    }

    /**
     * A failure reaches listeners as onConnectReleased with the code, and the session is released
     * whether or not it was finished.
     */
    protected void onConnectFailed(int errorCode) {
        MiShareLogger.info("SendAndReceiver", "onConnectFailed " + errorCode + " mFinished " + isFinished());
        if (!isFinished()) {
            notifyListeners(callback -> SendReceiveSession.notifyConnectFailed(errorCode, callback));
        }

        // doRelease clears the listeners, but notifyListeners has already copied them, so the
        // queued notifications still run.
        doRelease();
    }

    private static void notifyConnectFailed(int type, SendCallback callback) {
        callback.onConnectReleased(type);
    }

    /**
     * Disconnect events come here; the base class does not tell listeners, so each subclass
     * decides.
     */
    protected abstract void onConnectReleased(int reason);

    protected void onConnected(Connection2 current, RemoteDevice remoteDevice) {
        MiShareLogger.info("SendAndReceiver", "onConnected");
        // Unlike the other events this is sent even after finish, and current.isConnected() is
        // read when the lambda runs on the main thread.
        SendReceiveSession.this.notifyListeners((Consumer<L>) callbacks -> SendReceiveSession.notifyConnected(remoteDevice,current,callbacks));
    }

    private static void notifyConnected(RemoteDevice remoteDevice,Connection2 current, SendCallback cb) {
        cb.onConnected(remoteDevice, current.isConnected());
    }

    protected void onConnecting(String sessionId, RemoteDevice remoteDevice) {
        if (!isFinished()) {
            notifyListeners((Consumer<L>) callback -> SendReceiveSession.notifyConnecting(sessionId, remoteDevice,callback));
        }
    }

    private static void notifyConnecting(String sessionId, RemoteDevice remoteDevice, SendCallback callback) {
        callback.onConnecting(sessionId, remoteDevice);
    }

    /**
     * Follows the same notify-then-release order as onConnectFailed, so listeners hear the error
     * before they are cleared.
     */
    public void onFailed(int errorCode) {
        MiShareLogger.warn("SendAndReceiver", "onFailed type   code " + errorCode);
        if (!isFinished()) {
            notifyListeners(callback -> SendReceiveSession.notifyError(errorCode, callback));
        }
        doRelease();
    }

    private static void notifyError(int type, SendCallback cb) {
        cb.onConnectReleased(type);
    }

    public void doRelease() {
        service.logInfo("SendAndReceiver", "release()");
        connection = null;
        connector.release();
        clearListeners();
    }

    /**
     * Without a connection the packet is dropped and responseCallback is never called.
     */
    public void sendPacket(Packet packet, ResponseCallback responseCallback) {
        Connection2 current = connection;
        if (current != null) {
            current.send(packet, responseCallback);
        }
    }

    /**
     * Ends the session: the same as doRelease, which subclasses extend.
     */
    public void release() {
        doRelease();
    }

    public void finish() {
        finished.set(true);
    }

    /**
     * connect and start both give the builder the same internal listener, so callbacks route the
     * same way whichever is used.
     */
    public void connect(RemoteDevice remoteDevice) {
        ConnectionBuilder.connectRequest(connector).setCallback(connectListener).connect(remoteDevice);
    }

    public void start() {
        startWithBundle(null);
    }

    public void startWithBundle(Bundle bundle) {
        ConnectionBuilder.startRequest(connector).setCallback(connectListener).start(bundle);
    }

    protected MessageLite decode(byte[] bytes) throws com.google.protobuf.InvalidProtocolBufferException {
        return ProtocolCodec.decode(bytes);
    }


    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Removes one occurrence; since addListener allows duplicates, a listener added twice stays
     * registered once after one removal.
     */
    public void removeListener(L callback) {
        if (callback == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(callback);
        }
    }

    protected Packet toPacket(MessageLite message) {
        return Packet.fromBytes(ProtocolCodec.encode(message));
    }

    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs inline, so notifyListeners then calls listeners
        // while still holding the listeners lock.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void addListener(L callback) {
        if (callback == null) {
            return;
        }
        synchronized (listeners) {
            // Duplicates are not filtered; a listener added twice is notified twice per event.
            listeners.add(callback);
        }
    }

    private static <T> void forEachListener(List<T> list, Consumer<T> consumer) {
        list.forEach(consumer);
    }


    // Delivers on the main thread to a snapshot of the current listeners.
    protected final void notifyListeners(Consumer<L> consumer) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                final List<L> arrayList = new ArrayList<>(listeners);
                // Off the main thread the copy is posted and runs after the lock is released, so
                // later add, remove or clear calls do not change that delivery.
                runOnMainThread(() -> forEachListener(arrayList, consumer));
            }
        }
    }

    /**
     * Runs on the caller's thread while holding the lock; a consumer that adds or removes a
     * listener makes ArrayList.forEach throw ConcurrentModificationException.
     */
    protected final void notifyListenersSync(Consumer<L> consumer) {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                listeners.forEach(consumer);
            }
        }
    }
}
