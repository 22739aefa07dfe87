/*
 * Process-wide registry that connects each client Connection to its XMS service through a shared
 * CoreServiceHelper. connect() binds the core on demand, registers a ConnectionInfo keyed by the
 * Connection and asks the core for the service; success arrives later through the ConnectionInfo's
 * state callback, never from connect() itself. disconnect() unbinds and releases the service and
 * removes the entry, and core death reports -103 to each registered connection that is no longer
 * available.
 */
package com.xiaomi.xms.base;

import android.os.RemoteException;

import com.xiaomi.xms.core.IXmsService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import app.util2.MiShareLogger;

public class CoreServiceManager {

    /**
     * Core death is posted to the main thread, matching where ConnectionInfo handles its own
     * events.
     */
    private final CoreServiceHelper helper = new CoreServiceHelper() {

        @Override
        void onBinderDied() {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    notifyBinderDied();
                }
            });
        }

        private void notifyBinderDied() {
            MiShareLogger.debug("CoreServiceManager", "CoreService onBinderDied");
            Collection<ConnectionInfo> connections = (Collection<ConnectionInfo>) connectionInfos.values();
            for (ConnectionInfo info : connections) {
                // Connections whose own service binder still answers are left alone, and no entry
                // is removed here.
                if (info != null && !info.isAvailable()) {
                    info.onConnectError(-103, "Core Service binder is died.", null);
                }
            }
        }
    };

    /**
     * Keyed by Connection; a concurrent map so the death handler can iterate while connect and
     * disconnect modify it.
     */
    private final Map connectionInfos = new ConcurrentHashMap();

    private CoreServiceManager() {

    }

    public static CoreServiceManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Synchronized, so connect attempts run one at a time. The start time is stamped and a start
     * event tracked before validation, so even the -101 path is measured. setXmsService precedes
     * bind() so tracking and exception handling route through the service as soon as it calls
     * back.
     */
    private synchronized void innerConnect(ConnectionInfo info) {
        if (info == null) {
            MiShareLogger.debug("CoreServiceManager", "innerConnectXmsService bad info.");
            return;
        }

        if (info.isAvailable()) {
            MiShareLogger.debug("CoreServiceManager", "innerConnectXmsService info is already available.");
            return;
        }

        info.markConnectStart();

        Map params = new HashMap();
        params.put("task_type", "xms_service_connect");
        params.put("task_result", "start");
        info.trackEvent(params);

        if (!info.isInterfaceAvailable()) {
            info.onConnectError(-101, "XMS service interface is not available.", null);
            return;
        }

        try {
            IXmsService xmsService = SafeExecutor.call(() -> createXmsService(info), null);
            if (xmsService == null) {
                MiShareLogger.debug("CoreServiceManager", "innerConnectXmsService xmsService is null");
                info.onConnectError(-104, "XMS service is null on xms service connecting.", null);
                return;
            }

            info.setXmsService(xmsService);
            xmsService.bind();
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("CoreServiceManager", "innerConnectXmsService error", e);
            info.onConnectError(-100,
                    "A exception on xms service connecting.\n" + e.getMessage(), null);
        }
    }

    /**
     * The Connection is read before info.disconnect(), which clears it; failures in unbind or
     * release are logged and do not stop the entry from being removed.
     */
    private synchronized void innerDisconnect(ConnectionInfo info) {
        if (info == null) {
            MiShareLogger.debug("CoreServiceManager", "innerDisconnectXmsService info is null.");
            return;
        }

        try {
            IXmsService xmsService = info.getXmsService();
            if (xmsService == null) {
                MiShareLogger.debug("CoreServiceManager", "innerDisconnectXmsService xmsService is null.");
            } else {
                xmsService.unbind();
                helper.releaseXmsService(xmsService);
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("CoreServiceManager", "innerDisconnectXmsService error", e);
        }

        Connection connection = info.getConnection();
        if (connection != null) {
            connectionInfos.remove(connection);
        }
        info.disconnect();
    }

    private IXmsService createXmsService(ConnectionInfo info) throws RemoteException {
        return helper.getXmsService(info.getServiceName(),
                info.needUserConfirmation(), info.getStubName(),
                info.getInterfaceMethodCount(), info.getCallback());
    }

    /**
     * A Connection already in the map is ignored. When the core is not bound, this binds it and
     * retries with a fresh ConnectionInfo; if binding fails, -102 goes to an unregistered info,
     * which also attaches the market link.
     */
    void connect(Connection connection) {
        if (connection == null) {
            return;
        }

        if (connectionInfos.containsKey(connection)) {
            MiShareLogger.debug("CoreServiceManager", "connectXmsService duplicate connection");
            return;
        }

        ConnectionInfo info = new ConnectionInfo(connection);
        if (!helper.isCoreBound()) {
            if (helper.bindCoreService()) {
                connect(connection);
            } else {
                info.onConnectError(-102, "Core service binding is failed.", null);
            }

            return;
        }

        connectionInfos.put(connection, info);
        innerConnect(info);
    }

    void trackEvent(String serviceName, Map params) throws RemoteException {
        helper.trackEvent(serviceName, params);
    }

    void disconnect(Connection connection) {
        if (connection == null) {
            return;
        }

        ConnectionInfo info = (ConnectionInfo) connectionInfos.get(connection);
        if (info == null) {
            return;
        }

        innerDisconnect(info);
    }

    boolean isAvailable(Connection connection) {
        ConnectionInfo info = (ConnectionInfo) connectionInfos.get(connection);
        if (info == null) {
            MiShareLogger.debug("CoreServiceManager", "isXmsServiceAvailable info is not found");
            return false;
        } else {
            return info.isAvailable();
        }
    }

    /**
     * Defers creating the singleton until getInstance() is first called; class initialization runs
     * that creation once.
     */
    private abstract static class Holder {

        private static final CoreServiceManager INSTANCE = new CoreServiceManager();
    }
}
