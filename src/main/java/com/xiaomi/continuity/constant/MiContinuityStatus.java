/*
 * Int status codes grouped by hundreds: 1xx for the server socket, 2xx for the client connection
 * and 5xx for exceptions.
 */
package com.xiaomi.continuity.constant;

public class MiContinuityStatus {
    /**
     * Server codes run from 100 to 107; a new server code belongs in the 1xx block.
     */
    public static final int SERVER_SOCKET_CREATE_SUCCESS = 100;
    public static final int SERVER_SOCKET_CREATE_FAIL = 101;
    public static final int SERVER_DISCONNECT_ERROR = 102;
    public static final int SERVER_CHANNEL_INACTIVE = 103;

    public static final int SERVER_SOCKET_BIND_FAIL = 104;
    public static final int SERVER_SOCKET_PORT_ERROR = 105;
    public static final int SERVER_SOCKET_HOST_ERROR = 106;
    public static final int SERVER_SOCKET_CLOSE = 107;


    /**
     * Client codes run from 200 to 204.
     */
    public static final int CLIENT_CONNECT_SUCCESS = 200;
    public static final int CLIENT_CONNECT_FAILED = 201;
    public static final int CLIENT_CHANNEL_INACTIVE = 202;
    public static final int CLIENT_SOCKET_CLOSE = 203;
    public static final int CLIENT_CREATE_CHANNEL_FAILED = 204;


    /**
     * The 5xx codes report socket channel and system service exceptions rather than a server or
     * client step.
     */
    public static final int SOCKET_CHANNEL_EXCEPTION = 501;
    public static final int SYSTEM_SERVICE_EXCEPTION = 502;
}
