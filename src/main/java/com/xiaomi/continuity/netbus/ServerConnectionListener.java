/*
 * Server-side callbacks for incoming connections: confirmation requests, connects, disconnects,
 * connect failures and changes of server status.
 */
package com.xiaomi.continuity.netbus;

public interface ServerConnectionListener extends IExecutor {
    void onConfirmRequired(String serviceId, String connectionId, ConnectionInfo info);

    void onConnected(String serviceId, String connectionId, ConnectionInfo info);

    /**
     * Gives the disconnection details rather than a ConnectionInfo.
     */
    void onDisconnected(String serviceId, String connectionId, DisconnectionInfo disconnectionInfo);

    //for server only
    void onConnectFailed(String serviceId, String deviceId, String connectionId, int errCode, ConnectionUserInfo userInfo);

    //for server only
    void onServerStatusChanged(String serviceId, int preStatus, int status);
}
