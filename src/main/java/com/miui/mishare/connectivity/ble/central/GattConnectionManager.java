/*
 * Tracks GATT connections by device id in two maps: pending for connections being set up and
 * connected for those whose service discovery succeeded. GattConnection moves its own entries,
 * removing the pending one on success or failure, adding the connected one on success and removing
 * it on a final disconnect. New connections are refused once 7 are connected.
 */
package com.miui.mishare.connectivity.ble.central;

import app.util2.MiShareLogger;

import java.util.HashMap;

public class GattConnectionManager {

    private final BleCentralManager client;

    private final HashMap connectedByDeviceId;
    private final HashMap pendingConnections;

    GattConnectionManager(BleCentralManager manager) {
        this.client = manager;
        this.connectedByDeviceId = new HashMap();
        this.pendingConnections = new HashMap();
    }

    GattConnection createConnection(MiBleDevice device) {
        // Only connected entries count toward the cap of 7, and null is returned when it is
        // reached.
        if (connectedByDeviceId.size() < 7) {
            GattConnection connection = new GattConnection(client, device);
            // An existing pending entry for this id is kept and the new connection is returned
            // unrecorded; removePendingConnection matches by id, so either connection clears that
            // entry.
            if (!pendingConnections.containsKey(device.getDeviceId())) {
                pendingConnections.put(device.getDeviceId(), connection);
            }
            return connection;
        }
        MiShareLogger.error("GattConnectionManager", "contains max gatt connection");
        return null;
    }

    /**
     * The map entry goes at once; the later removeConnection from message 2 then finds nothing to
     * remove.
     */
    public void disconnectDevice(String deviceId) {
        if (connectedByDeviceId.containsKey(deviceId)) {
            getConnection(deviceId).disconnect();
            connectedByDeviceId.remove(deviceId);
        }
    }

    GattConnection getConnection(String deviceId) {
        return (GattConnection) connectedByDeviceId.get(deviceId);
    }

    void removeConnection(GattConnection connection) {
        String deviceId = connection.getDevice().getDeviceId();
        // The identity check keeps a stale connection from removing a newer one with the same
        // device id.
        if (connectedByDeviceId.get(deviceId) == connection) {
            connectedByDeviceId.remove(deviceId);
        }
    }

    void addConnection(GattConnection connection) {
        // The first connection recorded for an id stays until it is removed.
        if (!connectedByDeviceId.containsKey(connection.getDevice().getDeviceId())) {
            connectedByDeviceId.put(connection.getDevice().getDeviceId(), connection);
        }
    }

    void removePendingConnection(GattConnection connection) {
        if (pendingConnections.containsKey(connection.getDevice().getDeviceId())) {
            pendingConnections.remove(connection.getDevice().getDeviceId());
        }
    }
}
