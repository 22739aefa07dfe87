/*
 * Keeps a bound connection to the Android service named by an Intent and runs caller work against
 * its interface on one worker thread shared by the process, binding only when needed. A task from
 * execute or postBindService reads the cached interface. If none is cached, it starts a bind and
 * waits on a condition until the connection callback, which arrives on this instance's own
 * HandlerThread, stores the interface through setService. The BindState lock guards the cache. A
 * disconnect, binder death or handled error clears the cache and notifies the caller's
 * DeathRecipient, so the next task binds again.
 */
package com.xiaomi.continuity.networking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.UserHandle;

import com.xiaomi.continuity.StaticConfig;
import com.xiaomi.continuity.netbus.NetBusUtils;
import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.util.LooperExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ServiceExecutor<T extends IInterface> {
    // same process share the same thread pool
    private static final Executor sExecutor = new ThreadPoolExecutor(
            1, 1, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128, true),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Context mContext;
    private final Intent mIntent;
    private final String mTag;
    private final AsInterface<T> mAsInterface;
    private final IBinder.DeathRecipient mRecipient;
    /**
     * Null while unbound; read and written only under mBindState.mLock.
     */
    private T mService;
    private ServiceConnection mConn;

    private final BindState mBindState;
    private LooperExecutor mBindExecutor = null;
    private Handler mBindHandler = null;

    /**
     * Seconds binderService waits for a connection callback, which is longer than the 3 seconds
     * execute waits for a result.
     */
    private static final Long SERVICE_BIND_TIME_OUT = 4L;

    private final IBinder.DeathRecipient mDeath = () -> binderDied();

    public interface AsInterface<T> {
        T asInterface(IBinder binder);
    }

    /**
     * The lock guards mService and mIsBinding. The condition wakes a task waiting in binderService
     * whenever setService runs.
     */
    public static class BindState {
        private final ReentrantLock mLock;
        private final Condition mCondition;
        private boolean mIsBinding;

        public BindState() {
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
            mIsBinding = false;
        }
    }

    public ServiceExecutor(Context context, Intent intent, String tag, AsInterface<T> asInterface,
                           IBinder.DeathRecipient death) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(intent);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(asInterface);
        Objects.requireNonNull(death);
        // Runs before the final fields are set. That is safe because it only assigns mBindHandler
        // and mBindExecutor, whose null initializers have already run.
        startBindThread();
        mContext = context.getApplicationContext();
        mIntent = intent;
        mTag = tag;
        mAsInterface = asInterface;
        mRecipient = death;
        mBindState = new BindState();
        mConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(mTag, "onServiceConnected()");
                setService(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(mTag, "onServiceDisconnected()");
                binderDied();
            }
        };
    }

    @FunctionalInterface
    public interface ExceptionHandler {
        void onError(Exception e);
    }

    /**
     * Binding path used before Q. It resolves a Context method with parameters (Intent,
     * ServiceConnection, int, Handler, UserHandle) and invokes it for this process's user, so
     * callbacks arrive on the given handler. Any reflection failure, including an exception thrown
     * by the target, is printed and yields false. binderService ignores this result and relies on
     * its timed wait.
     */
    private boolean bindServiceInner(Context context, Intent intent, ServiceConnection conn,
                                     int flags, Handler handler) {
        Log.d(mTag, "bindServiceInner()");
        Method bindServiceAsUser;
        UserHandle user = android.os.Process.myUserHandle();
        // the method name is assembled from StaticConfig parts and resolved by reflection
        String bs =
                new String(StaticConfig.sBindFunction) + new String(StaticConfig.sAscii, 0, 2)
                        + new String(StaticConfig.sUsers, 0, 4);
        try {
            bindServiceAsUser = Context.class.getMethod(bs, Intent.class,
                    ServiceConnection.class, int.class,
                    android.os.Handler.class, UserHandle.class);
            return (boolean) bindServiceAsUser.invoke(context, intent, conn, flags, handler, user);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts only while a service is cached. A disconnect followed by the death of the same binder
     * therefore reaches mRecipient once. Unlinking first stops a later death of that binder from
     * calling back again.
     */
    private void binderDied() {
        T binder = getService();
        if (binder != null) {
            try {
                binder.asBinder().unlinkToDeath(mDeath, 0);
            } catch (NoSuchElementException e) {
                Log.w(mTag, "death recipient already released");
            }
            setService(null);
            mRecipient.binderDied();
        }
    }

    /**
     * Runs on the pool thread. It issues a bind unless one is marked in progress, then waits;
     * await releases the lock, so setService on the bind thread can take it and signal. On timeout
     * it only logs, and the caller finds the cache still null. mIsBinding is cleared on every
     * exit, so the next task issues a fresh bind.
     */
    private void binderService() throws InterruptedException {
        Log.i(mTag, "binderService()");
        mBindState.mLock.lock();
        try {
            if (!mBindState.mIsBinding) {
                mBindState.mIsBinding = true;
                int flags = NetBusUtils.getBindServiceFlags() | Context.BIND_AUTO_CREATE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mContext.bindService(mIntent, flags, mBindExecutor, mConn);
                } else {
                    bindServiceInner(mContext, mIntent, mConn, flags, mBindHandler);
                }
            }
            // Any setService call signals, including one that stores null. The caller therefore
            // re-reads the cache instead of trusting the wake-up.
            if (!mBindState.mCondition.await(SERVICE_BIND_TIME_OUT,
                    TimeUnit.SECONDS)) {
                Log.d(mTag, "bind service timeout");
            }
        } finally {
            mBindState.mIsBinding = false;
            mBindState.mLock.unlock();
        }
    }

    private T getService() {
        mBindState.mLock.lock();
        try {
            return mService;
        } finally {
            mBindState.mLock.unlock();
        }
    }

    /**
     * Logs the error, then drops the cached service through binderDied so that the next task binds
     * again.
     */
    private void handleException(Exception e) {
        Log.e(mTag, e.getMessage(), e, new Object[0]);
        binderDied();
    }

    private void startBindThread() {
        if (mBindHandler == null) {
            HandlerThread BinderThread = new HandlerThread("ServiceExecutorHandler");
            BinderThread.start();
            mBindHandler = new Handler(BinderThread.getLooper());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mBindExecutor = new LooperExecutor(mBindHandler.getLooper());
        }
    }

    /**
     * Runs on the pool thread after earlier queued tasks. Because the lock is reentrant,
     * getService and setService can take it again here. Unbinding does not deliver
     * onServiceDisconnected, so the cache is cleared directly and mRecipient is not told. If
     * unbindService throws, as when not bound, the cache is left unchanged.
     */
    private void unbindServiceInner() {
        mBindState.mLock.lock();
        try {
            mContext.unbindService(mConn);
            if (getService() != null) {
                setService(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mBindState.mLock.unlock();
        }
    }

    /**
     * Queues a bind-only task and returns at once. A service still missing after the wait is
     * reported to handleException.
     */
    public void postBindService() {
        Runnable task = () -> {
            T service = getService();
            try {
                if (service == null) {
                    binderService();
                    service = getService();
                }
                if (service == null) {
                    handleException(new RuntimeException("service is null,bind failed"));
                }
            } catch (Exception e) {
                handleException(e);
            }
        };
        sExecutor.execute(task);
    }

    public <R> R execute(Function<T, R> function, Supplier<R> supplier) {
        return execute(function, (e) -> handleException(e), supplier);
    }

    public <R> R execute(Function<T, R> function) {
        return execute(function, (e) -> handleException(e), null);
    }

    /**
     * Runs mapper on the pool thread and blocks the caller up to 3 seconds. The fallback from
     * supplier, or null without one, is returned when the bind fails, mapper throws, or the wait
     * ends early. Example: with a bind taking 3.5 seconds, the caller gets the fallback at 3
     * seconds, while the task still binds, applies mapper and discards the result.
     */
    public <R> R execute(Function<T, R> mapper, ExceptionHandler exceptionHandler,
                         Supplier<R> supplier) {
        Objects.requireNonNull(mapper);
        Objects.requireNonNull(exceptionHandler);
        Callable task = () -> {
            T service = getService();
            try {
                if (service == null) {
                    binderService();
                    service = getService();
                }
                if (service != null) {
                    return mapper.apply(service);
                } else {
                    exceptionHandler.onError(new RuntimeException("service is null,bind failed"));
                }
            } catch (Exception e) {
                exceptionHandler.onError(e);
            }
            return supplier != null ? supplier.get() : null;
        };
        FutureTask dft = new FutureTask(task);
        sExecutor.execute(dft);
        try {
            return (R) (dft.get(3L, TimeUnit.SECONDS));
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
            return supplier != null ? supplier.get() : null;
        }
    }

    /**
     * The connection callback calls this with the new binder, and binderDied calls it with null.
     * The death link is placed before wrapping, so a failed link leaves the previous value and
     * goes to handleException. signalAll in finally wakes a waiting binderService on every
     * outcome.
     */
    public void setService(IBinder service) {
        mBindState.mLock.lock();
        try {
            if (service != null) {
                service.linkToDeath(mDeath, 0);
                mService = mAsInterface.asInterface(service);
            } else {
                mService = null;
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            mBindState.mCondition.signalAll();
            mBindState.mLock.unlock();
        }
    }

    /**
     * Queued instead of run inline, so it comes after tasks already submitted to the shared pool.
     */
    public void unbindService() {
        Log.i(mTag, "unbindService()");
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                unbindServiceInner();
            }
        });
    }
}
