/*
 * Coordinates this device's file-transfer endpoint, acting either as server (WebSocketFileServer)
 * or as client (FileTransferSocket). Starting the server, connecting and stopping run on a
 * single-thread executor, so they execute in submission order off the caller's thread. Most other
 * methods act directly on whichever endpoint exists, checking the server first, and do nothing
 * once stop has been called. server and client are volatile so callers see the executor's latest
 * assignments, and several methods copy them into locals first so a concurrent null-out between
 * the check and the use cannot reach them.
 */
package filetransfer.server;

import android.os.RemoteException;

import com.miui.mishare.IThumbnailCallback2;
import com.miui.mishare.Mission;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.Device;

import app.util2.MiShareLogger;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebSocketManager {
    private volatile WebSocketFileServer server;
    private volatile FileTransferSocket client;

    private final ConnectivityService service;
    /**
     * True only while the server constructor is running on the executor thread.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * One-way flag: stop sets it and nothing clears it, so a stopped manager cannot be reused.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    /**
     * doConnect and doStartServer read listener.deviceId, so setListener must be called before
     * connect or startServer, or the executor task throws NullPointerException.
     */
    private Device listener;

    public WebSocketManager(ConnectivityService connectivityService) {
        this.service = connectivityService;
        this.client = new FileTransferSocket(connectivityService);
        this.stopped.set(false);
    }

    private void doStop() {
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        } else if (this.client != null) {
            this.client.stop();
            this.client = null;
        }
    }

    /**
     * Becoming a client first tears down any server, so only one role is active at a time.
     */
    private void doConnect(String hostname, int port, String cert) {
        MiShareLogger.debug("WebSocketManager", "[CONNECT]connect to socket server");
        if (!this.stopped.get()) {
            if (this.server != null) {
                this.server.cleanup();
                this.server = null;
            }

            if (this.client != null) {
                this.client.connect(hostname, port, cert, listener.deviceId);
            }
        }
    }

    /**
     * Any existing server is stopped before a new one is created on the port; success or
     * IOException is broadcast as true or false.
     */
    private void doStartServer(String deviceId, int port) {
        MiShareLogger.debug("WebSocketManager", "[CONNECT]start socket server");
        if (!this.stopped.get()) {
            if (this.server != null) {
                this.server.stop();
                this.server = null;
            }

            try {
                this.connecting.set(true);
                this.server = new WebSocketFileServer(service, deviceId, port, listener.deviceId);
                LocalBroadcastManager.getInstance().broadcastWsStartServerResult(true);
            } catch (IOException e) {
                LocalBroadcastManager.getInstance().broadcastWsStartServerResult(false);
            } finally {
                this.connecting.set(false);
            }
        }
    }

    public void pause() {
        if (!this.stopped.get()) {
            if (this.server != null) {
                this.server.authorize();
            } else if (this.client != null && this.client.isConnected()) {
                this.client.authorize();
            }
        }
    }

    public void sendMessage(String message) {
        if (!this.stopped.get()) {
            // Local snapshots keep the null check and the call on the same object even if the
            // executor clears the fields in between.
            WebSocketFileServer server = this.server;
            FileTransferSocket client = this.client;
            if (server != null) {
                server.onTaskTimeout(message, false);
            } else if (client != null && client.isConnected()) {
                client.finishTask(message, false, null);
            }
        }
    }

    public void stop() {
        if (!this.stopped.get()) {
            this.stopped.set(true);
            // stopped is set before doStop is queued, so earlier-queued connect or start tasks
            // that have not run yet see it and skip, and doStop runs after them.
            this.executor.execute(this::doStop);
        }
    }

    public void connect(String hostname, int port, String cert) {
        this.executor.execute(() -> this.doConnect(hostname, port, cert));
    }

    public void close() {
        if(!this.stopped.get()) {
            WebSocketFileServer server = this.server;
            FileTransferSocket client = this.client;
            if (server != null) {
                server.cleanup();
                this.server = null;
            } else if(client != null && client.isConnected()) {
                client.shutdown();
            }
        }
    }

    public int getConnectionCount() {
        WebSocketFileServer server = this.server;
        return !this.stopped.get() && server != null ? server.getPort() : 0;
    }

    /**
     * The callback is always answered: through a client request when connected, otherwise at once
     * with null, with any RemoteException only logged.
     */
    public void getThumbnail(String fileId, IThumbnailCallback2 callback) {
        if(!this.stopped.get()) {
            if(this.client != null && this.client.isConnected()) {
                this.client.requestThumbnail(fileId, callback);
                return;
            }
        }

        if(callback != null) {
            try {
                callback.onThumbnail(null);
            } catch(RemoteException e) {
                MiShareLogger.errorWithThrowable("WebSocketManager", "getThumbnail error", e);
            }
        }
    }

    public boolean isConnecting() {
        return this.connecting.get();
    }

    /**
     * The client fetches the mission's files, reporting through the service's callback for
     * mission.taskId.
     */
    public void sendMission(Mission mission) {
        if (!this.stopped.get()) {
            if (this.client != null) {
                this.client.receiveFiles(mission, this.service.getFileCallback(mission.taskId));
            }
        }
    }

    public void sendMissionData(Mission mission, byte[] payload) {
        if (!this.stopped.get()) {
            if (this.server != null) {
                this.server.sendFile(mission, payload);
            }
        }
    }

    /**
     * Ignored after stop, so a stopped manager keeps its last listener.
     */
    public void setListener(Device device) {
        if (!this.stopped.get()) {
            this.listener = device;
        }
    }

    public void startServer(String deviceId, int port) {
        this.executor.execute(() -> this.doStartServer(deviceId, port));
    }
}
