/*
 * Represents one link to a remote device, created and tracked by Connectivity. Connectivity hands
 * the stub from getCallback() to the service on connect or accept. The service calls the stub's
 * methods, which post to Connectivity's main-thread handler and then notify the current listener
 * with this connection. A failure other than error 2 also removes the connection from
 * Connectivity's map, so the next connect or accept for that device builds a fresh one.
 */
package com.miui.mishare;

public class DeviceConnection {

    private ConnectionListener listener;

    private final Connectivity manager;
    private RemoteDevice device;
    private ConnectionConfig config;

    private int state;

    /**
     * Each method re-posts to the main thread, so ConnectionListener is always called there and
     * never on the binder thread.
     */
    private final IConnectionCallback callback = new IConnectionCallback.Stub() {
        @Override
        public void onAuthorize(final String deviceId) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthorize(DeviceConnection.this, deviceId);
                }
            });
        }

        @Override
        public void onConnectionFailure(final int error) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    // With error 2 the entry stays in Connectivity and this object is reused by a
                    // later connect or accept.
                    if (error != 2) {
                        DeviceConnection.this.manager.removeConnection(DeviceConnection.this);
                    }
                    listener.onConnectionFailure(DeviceConnection.this, error);
                }
            });
        }

        @Override
        public void onFileCancelled(final String taskId, final int reason) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFileCancelled(DeviceConnection.this, taskId, reason);
                }
            });
        }

        @Override
        public void onFileReceived(final Mission mission) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFileReceived(DeviceConnection.this, mission);
                }
            });
        }

        @Override
        public void onStateChanged(final int state) {
            // Each call captures its own state, and the field is written on the main thread when
            // the posted runnable runs, so every change is reported in order.
            manager.post(new Runnable() {
                @Override
                public void run() {
                    DeviceConnection.this.state = state;
                    DeviceConnection.this.listener.onStateChanged(DeviceConnection.this, state);
                }
            });
        }
    };

    /**
     * Built by Connectivity when it has no session yet for the device.
     */
    DeviceConnection(Connectivity manager, RemoteDevice device, ConnectionListener listener, ConnectionConfig config) {
        this.manager = manager;
        this.device = device;
        this.listener = listener;
        this.config = config;
    }

    public RemoteDevice getDevice() {
        return device;
    }

    public void disconnect() {
        manager.authorize(device);
    }

    /**
     * Callbacks read the field when they run, so events already posted also go to the new
     * listener.
     */
    void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    IConnectionCallback getCallback() {
        return callback;
    }
}
