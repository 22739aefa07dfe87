/*
 * Process-wide client for the one-hop share service: it binds to that service by explicit
 * component and forwards UI calls to it. Each forwarding method queues a task on a two-thread
 * executor. The task waits on bindLatch until the connection arrives or binding fails, then runs
 * against the current remote interface, or does nothing if that interface is null. Callbacks are
 * also kept locally, so on disconnect each one gets onFinish(true) and the set is cleared. A
 * disconnect also clears bound, so the next registerCallback starts a fresh bind.
 */
package com.miui.mishare.nfcshare.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.mishare.IOneHopShareCallback;
import com.miui.mishare.IOneHopShareService;

import app.util2.MiShareLogger;
import app.util2.RemoteTask;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TransformUi2ServiceBridge {

    private static final Object instanceLock = new Object();
    /**
     * Guarded by instanceLock, which also serializes latch replacement in ensureBound.
     */
    private static TransformUi2ServiceBridge instance = null;

    private final Context context;
    private final ExecutorService executor;
    private CountDownLatch bindLatch = null;
    private final CopyOnWriteArraySet<IOneHopShareCallback> callbacks = new CopyOnWriteArraySet<>();
    private volatile boolean bound = false;
    private IOneHopShareService oneHopService;

    private TransformUi2ServiceBridge(Context applicationContext) {
        context = applicationContext;
        // Both the bind request and every forwarded call run on these threads; a task waiting on
        // the latch occupies a thread until the latch opens.
        executor = Executors.newFixedThreadPool(2,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "TransformUi2ServiceBridge");
                    }
                });
        // The first instance starts binding as soon as it is constructed.
        ensureBound();
    }

    private static void unregisterRemoteCallback(IOneHopShareCallback callback, IOneHopShareService service) throws RemoteException {
        service.unregisterCallback(callback);
    }

    private static void invokeRegisterCallback(IOneHopShareCallback callback, IOneHopShareService service) throws RemoteException {
        service.registerCallback(callback);
    }

    private static void invokeUserConfirm(boolean confirmed, IOneHopShareService service) throws RemoteException {
        service.onUserConfirm(confirmed);
    }

    private static void invokeUiFinish(IOneHopShareService service) throws RemoteException {
        service.onUiFinish();
    }

    private static void invokeCancelSend(IOneHopShareService service) throws RemoteException {
        service.cancelSend();
    }

    private static void invokeCancelReceive(IOneHopShareService service) throws RemoteException {
        service.cancelReceive();
    }

    private void runOnBinder(RemoteTask action) {
        executor.execute(()-> runAfterBind(action));
    }

    // waits until the service connection is established before running the action
    private void runAfterBind(RemoteTask action) {
        try {
            // Blocks until onServiceConnected or a failed bindService counts the latch down.
            bindLatch.await();
            IOneHopShareService service = oneHopService;
            if (service != null) {
                action.execute(service);
            }
        } catch (Throwable t) {
            // RemoteException, interruption and any other throwable are logged and the call is
            // dropped; nothing is retried.
            MiShareLogger.error("TransformUi2ServiceBridge", "runAfterBind Exception: " + t.getMessage());
        }
    }

    public static TransformUi2ServiceBridge getInstance(Context callerContext) {
        TransformUi2ServiceBridge bridge;
        synchronized (instanceLock) {
            if (instance == null) {
                // Only the application context is kept, so the singleton holds no Activity
                // context.
                instance = new TransformUi2ServiceBridge(callerContext.getApplicationContext());
            }
            bridge = instance;
        }
        return bridge;
    }

    private void ensureBound() {
        MiShareLogger.info("TransformUi2ServiceBridge", "init:" + bound);
        // bound is read outside the lock; volatile makes the write from the disconnect callback
        // visible here.
        if (!bound) {
            synchronized (instanceLock) {
                CountDownLatch latch = bindLatch;
                // A latch still at count 1 means a bind is in progress, so no second bind starts.
                // A null latch or an opened one starts a new bind: after a disconnect, bound is
                // false and the count is 0, so a fresh latch and bind are created.
                if (latch == null || latch.getCount() <= 0) {
                    bindLatch = new CountDownLatch(1);
                    executor.execute(()-> bindOneHopService());
                } else {
                    MiShareLogger.info("TransformUi2ServiceBridge", "init | already bind");
                }
            }
        }
    }

    private void bindOneHopService() {
        MiShareLogger.info("TransformUi2ServiceBridge", "bindOneHopService");
        Intent intent = new Intent();
        intent.setClassName("com.miui.mishare.connectivity", "com.miui.mishare.nfcshare.service.OneHopShareService");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MiShareLogger.debug("TransformUi2ServiceBridge", "onServiceConnected");
                // Assigned before countDown, so tasks released by the latch see the interface.
                oneHopService = IOneHopShareService.Stub.asInterface(iBinder);
                bindLatch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                MiShareLogger.debug("TransformUi2ServiceBridge", "onServiceDisconnected");
                bound = false;
                oneHopService = null;
                // Unbinding here means the connection is not restored on its own; a new bind
                // happens only through ensureBound.
                context.unbindService(this);
                for (IOneHopShareCallback callback : callbacks) {
                    try {
                        // Each locally held callback receives onFinish(true); a RemoteException
                        // from one is logged and the loop continues with the rest.
                        callback.onFinish(true);
                    } catch (RemoteException e) {
                        MiShareLogger.errorWithThrowable("TransformUi2ServiceBridge", "onServiceDisconnected error", e);
                    }
                }
                callbacks.clear();
            }
        };
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        MiShareLogger.info("TransformUi2ServiceBridge", "bind result:" + bound);
        if (!bound) {
            // On failure the latch is opened anyway, so queued tasks run, find oneHopService null
            // and return.
            bindLatch.countDown();
        }
    }

    public void notifyUiFinish() {
        runOnBinder(remote -> invokeUiFinish((IOneHopShareService) remote));
    }

    public void notifyUserConfirm(boolean confirmed) {
        runOnBinder(remote -> invokeUserConfirm(confirmed, (IOneHopShareService) remote));
    }

    public void registerCallback(final IOneHopShareCallback callback) {
        ensureBound();
        // The callback is stored locally before the remote registration is queued, so a disconnect
        // that happens first still notifies it.
        callbacks.add(callback);
        runOnBinder(remote -> invokeRegisterCallback(callback, (IOneHopShareService) remote));
    }

    public void sendFile() {
        runOnBinder(remote -> ((IOneHopShareService) remote).sendFile());
    }

    public void unregisterCallback(final IOneHopShareCallback callback) {
        // Only callbacks that were added here are unregistered remotely; an unknown or repeated
        // unregister sends nothing.
        if (callbacks.remove(callback)) {
            runOnBinder(remote -> unregisterRemoteCallback(callback, (IOneHopShareService) remote));
        }
    }

    public void cancel() {
        runOnBinder(remote -> ((IOneHopShareService) remote).cancel());
    }

    public void cancelReceive() {
        runOnBinder(remote -> invokeCancelReceive((IOneHopShareService) remote));
    }

    public void cancelSend() {
        runOnBinder(remote -> invokeCancelSend((IOneHopShareService) remote));
    }
}
