/*
 * Callbacks for one device connection, covering files, authorization, cancellations, failures and
 * state, each given that connection.
 */
package com.miui.mishare;

public interface ConnectionListener {

    void onFileReceived(DeviceConnection connection, Mission mission);

    void onAuthorize(DeviceConnection connection, String deviceId);

    void onFileCancelled(DeviceConnection connection, String fileId, int reason);

    void onConnectionFailure(DeviceConnection connection, int type);

    void onStateChanged(DeviceConnection connection, int state);
}
