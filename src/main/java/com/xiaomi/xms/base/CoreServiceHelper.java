/*
 * Binds to the XMS core service in a fixed package and holds the resulting IXmsCore, which is then
 * used to request, release and report on per-feature XMS services. bindCoreService() waits up to
 * five seconds for the bind callback to deliver the core, links a death recipient to it, and
 * leaves nothing bound on failure. Subclasses learn of core death through onBinderDied().
 */
package com.xiaomi.xms.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.xms.core.IXmsCore;
import com.xiaomi.xms.core.IXmsService;
import com.xiaomi.xms.core.IXmsServiceCallback;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import app.util2.MiShareLogger;

public abstract class CoreServiceHelper {

    private final Intent bindIntent = new Intent("com.xiaomi.xms.core.BIND_XMS_CORE_SERVICE");

    private final IBinder.DeathRecipient deathRecipient;

    private final String packageName;

    /**
     * Non-null from the start of a bind until unbindCoreService; isCoreBound needs it together
     * with core.
     */
    private volatile ServiceConnection serviceConnection;

    /**
     * Set from the bind callback's binder and cleared by disconnect, failed binding or unbind;
     * read into a local before use because another thread may null it in between.
     */
    private volatile IXmsCore core;

    public CoreServiceHelper() {
        this.bindIntent.setPackage("com.xiaomi.xmsf");
        this.deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                onBinderDied();
            }
        };
        this.packageName = XmsBase.getContext().getPackageName();
    }

    abstract void onBinderDied();

    /**
     * Returns null when no core is bound, which CoreServiceManager reports as -104. The bundle
     * carries what the core needs to find the service and match its proxy: service name, caller
     * package, whether to show a confirmation dialog, Stub class name and transaction count.
     */
    public IXmsService getXmsService(String serviceName,
                                     boolean needUserConfirmationDialog,
                                     String interfaceClassName,
                                     int interfaceMethodCount,
                                     IXmsServiceCallback callback) throws RemoteException {
        IXmsCore xmsCore = core;
        if (xmsCore == null) {
            return null;
        }

        Bundle arguments = new Bundle();
        arguments.putString("service_name", serviceName);
        arguments.putString("package_name", packageName);
        arguments.putBoolean("need_show_user_confirmation_dialog", needUserConfirmationDialog);
        arguments.putString("interface_class_name", interfaceClassName);
        arguments.putInt("interface_transaction_count", interfaceMethodCount);

        return xmsCore.getXmsService(arguments, callback);
    }

    public void releaseXmsService(IXmsService service) throws RemoteException {
        if (core == null) {
            return;
        }

        core.releaseXmsService(service);
    }

    /**
     * An empty name, null params or an unbound core all make this return without sending anything.
     */
    public void trackEvent(String serviceName, Map params) throws RemoteException {
        if (TextUtils.isEmpty(serviceName)) {
            MiShareLogger.debug("CoreServiceHelper","service name is empty.");
            return;
        }

        if (params == null) {
            MiShareLogger.debug("CoreServiceHelper","track params is null.");
            return;
        }

        if (core != null) {
            core.trackEvent(serviceName, packageName, params);
        }
    }

    /**
     * Returns at once if the existing core binder still answers a ping; otherwise any stale
     * connection is dropped before a new bind. The latch is released by onServiceConnected,
     * onNullBinding or onBindingDied, and success needs both the release within 5 seconds and a
     * non-null core, so a null binding or a timeout ends unbound and false.
     */
    public synchronized boolean bindCoreService() {
        MiShareLogger.debug("CoreServiceHelper", "bindCoreService");

        if (isCoreBound()) {
            return true;
        }

        unbindCoreService();

        final CountDownLatch latch = new CountDownLatch(1);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MiShareLogger.debug("CoreServiceHelper",
                        "onServiceConnected name: " + name + ", service: " + service);

                // asInterface yields null for a null binder, in which case the half-made binding
                // is dropped.
                core = IXmsCore.Stub.asInterface(service);
                if (core == null) {
                    unbindCoreService();
                } else {
                    try {
                        service.linkToDeath(deathRecipient, 0);
                    } catch (Exception e) {
                        MiShareLogger.errorWithThrowable("CoreServiceHelper", "linkToDeath exception", e);
                    }
                }

                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MiShareLogger.debug("CoreServiceHelper", "onServiceDisconnected name: " + name);
                // Does not release the latch; a waiting bind still needs onServiceConnected or
                // runs into its timeout.
                core = null;
            }

            @Override
            public void onNullBinding(ComponentName name) {
                latch.countDown();
                unbindCoreService();
            }

            @Override
            public void onBindingDied(ComponentName name) {
                latch.countDown();
                unbindCoreService();
            }
        };

        boolean bindResult = false;
        try {
            bindResult = XmsBase.getContext().bindService(bindIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            if (!bindResult) {
                unbindCoreService();
                return false;
            }

            bindResult = latch.await(5, TimeUnit.SECONDS) && core != null;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("CoreServiceHelper", "bind exception", e);
            bindResult = false;
        }

        if (!bindResult) {
            unbindCoreService();
        }

        return bindResult;
    }

    /**
     * Pings the binder, so the result reflects whether the remote process answers, not just
     * whether the fields are set.
     */
    boolean isCoreBound() {
        IXmsCore xmsCore = core;
        if (serviceConnection == null || xmsCore == null) {
            return false;
        }

        IBinder binder = xmsCore.asBinder();
        if (binder == null) {
            return false;
        } else {
            return binder.isBinderAlive() && binder.pingBinder();
        }
    }

    /**
     * unbindService throws for an unknown connection and unlinkToDeath throws if nothing is
     * linked; both are only logged, and the fields are cleared regardless so the next
     * bindCoreService starts fresh.
     */
    synchronized void unbindCoreService() {
        if (serviceConnection == null) {
            return;
        }

        try {
            XmsBase.getContext().unbindService(serviceConnection);
            if (core != null) {
                IBinder binder = this.core.asBinder();
                binder.unlinkToDeath(deathRecipient, 0);
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("CoreServiceHelper", "unbind exception", e);
        }
        serviceConnection = null;
        core = null;
    }
}
