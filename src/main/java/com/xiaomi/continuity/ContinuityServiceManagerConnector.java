/*
 * Configures the ServiceConnector for the remote continuity service manager. It supplies the
 * explicit component intent to bind, the bind flags from NetBusUtils, and conversion of the raw
 * binder to IContinuityServiceManager through the stub's asInterface. getJobHandler hands out
 * handlers on one lazily started HandlerThread shared by every instance, so jobs on those handlers
 * run one after another on that thread.
 */
package com.xiaomi.continuity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.xiaomi.continuity.infra.ServiceConnector;
import com.xiaomi.continuity.netbus.NetBusUtils;

public class ContinuityServiceManagerConnector
        extends ServiceConnector.Impl<IContinuityServiceManager> {
    private static volatile HandlerThread sServiceThread = null;

    public ContinuityServiceManagerConnector(Context context) {
        super(context,
                new Intent().setClassName("com.xiaomi.mi_connect_service", "com.xiaomi.continuity.ContinuityServiceManagerService"),
                NetBusUtils.getBindServiceFlags(),
                null);
    }

    /**
     * Double-checked locking on the volatile field starts the thread only once, even when several
     * connectors ask at the same time.
     */
    private static HandlerThread getServiceThread() {
        HandlerThread thread = sServiceThread;
        if (thread == null) {
            synchronized (ContinuityServiceManagerConnector.class) {
                thread = sServiceThread;
                if (thread == null) {
                    thread = new HandlerThread("continuity-service-manager-connector", 0);
                    thread.start();
                    sServiceThread = thread;
                }
            }
        }
        return thread;
    }

    @Override
    public long getAutoDisconnectTimeoutMs() {
        return -1L;
    }

    @Override
    public IContinuityServiceManager binderAsInterface(IBinder service) {
        return IContinuityServiceManager.Stub.asInterface(service);
    }

    @Override
    public Handler getJobHandler() {
        HandlerThread thread = getServiceThread();
        // Each call creates a new Handler, but every one of them posts to the same shared looper.
        return new Handler(thread.getLooper());
    }
}
