package com.xiaomi.continuity.netbus;

/**
 * A listener method that listens to the results of a connection operation initiated by a client.
 */
public interface ClientConnectionListener extends IExecutor {

    /**
     * call upon connection message receive when the connection needs to be confirmed.
     *
     * @param deviceId means the device that will connect to
     * @param comparisonNumber means the number for both sides to compare
     * @param connectionInfo means the info of that connection
     */
    void onConfirmRequired(String deviceId, String comparisonNumber, ConnectionInfo connectionInfo);

    /**
     * call upon connection result receive after the connection process is completed.
     *
     * @param deviceId means the device that will connect to
     * @param connectionId means the connection that failed
     * @param errorMsg means the reason why it fails
     * @param errorCode means the result
     * @param userInfo means the information of the user
     */
    void onConnectFailed(String deviceId, String connectionId, String errorMsg, int errorCode, ConnectionUserInfo userInfo);


    /**
     * invoked when disconnect device
     *
     * @param deviceId means the device will disconnect from
     * @param errorMsg means the reason of the disconnection
     * @param disconnectionInfo means the result
     */
    void onDisconnected(String deviceId, String errorMsg, DisconnectionInfo disconnectionInfo);


    /**
     * invoked when connected device
     *
     * @param deviceId means the device connected to
     * @param errorMsg means the accompanying message
     * @param connectionInfo means the result
     */
    void onConnected(String deviceId, String errorMsg, ConnectionInfo connectionInfo);

}
