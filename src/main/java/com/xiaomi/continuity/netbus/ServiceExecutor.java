/*
 * Runs caller tasks against a bound Android service interface, binding it lazily on a single
 * shared background thread. execute queues a runnable that reads mService; if it is null,
 * binderService starts bindService and waits up to 20 seconds on a condition. setService signals
 * that condition when onServiceConnected delivers the binder. setService links a death recipient
 * and converts the binder through AsInterface. binderDied clears the field, unlinks, and then
 * notifies the caller's DeathRecipient. mService and the binding flag are read and written under
 * BindState's lock. Task exceptions go to a handler; by default the handler treats them as a dead
 * binder, so the next task binds again.
 */
package com.xiaomi.continuity.netbus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ServiceExecutor<T extends IInterface> {
    /**
     * One worker thread shared by every instance, so all tasks and unbinds run one at a time in
     * the order queued. The queue holds 256 tasks; when it is full, DiscardOldestPolicy drops the
     * oldest waiting task to make room.
     */
    private static final Executor sExecutor =
            new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(256, true),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Number of seconds binderService waits for the connection before going on without it.
     */
    private static final Long SERVICE_BIND_TIME_OUT = 20L;

    private final Context mContext;
    private final Intent mIntent;
    private final String mTag;
    private final ServiceExecutor.AsInterface<T> mAsInterface;
    private final DeathRecipient mRecipient;
    /**
     * A single stored reference, so the same object is passed to linkToDeath and to unlinkToDeath;
     * unlinking only matches the recipient instance that was linked.
     */
    private final IBinder.DeathRecipient mDeath = this::binderDied;

    private final BindState mBindState;

    private ServiceConnection mConn;
    private T mService;

    public ServiceExecutor(Context context,
            Intent intent,
            String tag,
            ServiceExecutor.AsInterface<T> asInterface,
            DeathRecipient recipient) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(intent);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(asInterface);
        Objects.requireNonNull(recipient);

        // Keeps the application context, which lasts as long as the process, for binding and
        // unbinding.
        mContext = context.getApplicationContext();
        mIntent = intent;
        mTag = tag;
        mAsInterface = asInterface;
        mRecipient = recipient;
        mBindState = new BindState();
        // Android delivers these callbacks on the main thread. A disconnect takes the same path as
        // binder death.
        mConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(mTag, "onServiceConnected()");
                setService(iBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(mTag, "onServiceDisconnected()");
                binderDied();
            }
        };
    }

    /**
     * Takes mService and nulls it under the lock, then does the rest outside the lock. Only a call
     * that found a non-null service unlinks and notifies mRecipient, so two deaths in a row notify
     * once.
     */
    private void binderDied() {
        Log.i(mTag, "binderDied()");
        T tmpService;
        BindState.getLock(mBindState).lock();
        try {
            tmpService = mService;
            mService = null;
        } finally {
            BindState.getLock(mBindState).unlock();
        }
        if (tmpService != null) {
            try {
                // unlinkToDeath throws NoSuchElementException if the recipient was never linked,
                // for example when linkToDeath failed.
                tmpService.asBinder().unlinkToDeath(mDeath, 0);
            } catch (NoSuchElementException | NullPointerException ex) {
                ex.printStackTrace();
            }
            // Clears the field again and wakes any thread waiting in binderService.
            setService(null);
            mRecipient.binderDied();
        }
    }

    /**
     * Runs on the executor thread. await releases the lock while waiting, which lets setService on
     * the main thread take the lock and signal.
     */
    private void binderService() throws InterruptedException {
        Log.d(mTag, "binderService()");
        BindState.getLock(mBindState).lock();
        try {
            // Starts bindService only when no bind is already in progress.
            if (!BindState.isBinding(mBindState)) {
                BindState.setBinding(mBindState, true);
                mContext.bindService(mIntent, mConn, Context.BIND_AUTO_CREATE | NetBusUtils.getBindServiceFlags());
            }
            // Wait until setService() signals that the binding finished
            boolean await = BindState.getCondition(mBindState).await(SERVICE_BIND_TIME_OUT, TimeUnit.SECONDS);
            // await returns false on timeout, so true is logged when the wait ran out. Either way
            // the caller checks getService again afterwards.
            Log.d(mTag, "bind service timeout:%s", !await);
        } finally {
            // Clearing the flag on every exit means the next task that finds no service calls
            // bindService again.
            BindState.setBinding(mBindState, false);
            BindState.getLock(mBindState).unlock();
        }
    }

    /**
     * Reads under the lock so the executor thread sees a value stored by the main thread.
     */
    private T getService() {
        BindState.getLock(mBindState).lock();
        try {
            return mService;
        } finally {
            BindState.getLock(mBindState).unlock();
        }
    }

    /**
     * Default error handler: logs the error, then drops the service so the next execute binds
     * again.
     */
    private void handleException(Exception ex) {
        Log.e(mTag, ex.getMessage(), ex);
        binderDied();
    }

    /**
     * Clears the service and unbinds but does not call mRecipient. unbindService throws
     * IllegalArgumentException when not bound, which the catch absorbs.
     */
    private void unbindServiceInner() {
        BindState.getLock(mBindState).lock();
        try {
            setService(null);
            mContext.unbindService(mConn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BindState.getLock(mBindState).unlock();
        }
    }

    /**
     * Called from onServiceConnected and by binderDied. A null binder clears the service.
     */
    public void setService(IBinder iBinder) {
        BindState.getLock(mBindState).lock();
        try {
            if (iBinder != null) {
                // linkToDeath throws if the binder is already dead. The catch then routes through
                // handleException, and the reentrant lock lets binderDied lock again on this
                // thread.
                iBinder.linkToDeath(mDeath, 0);
                mService = mAsInterface.asInterface(iBinder);
            } else {
                mService = null;
            }
        } catch (Exception ex) {
            handleException(ex);
        } finally {
            // Signalling in finally wakes binderService whether linking succeeded, failed or the
            // binder was null.
            BindState.getCondition(mBindState).signalAll();
            BindState.getLock(mBindState).unlock();
        }
    }

    /**
     * Queued on the same executor, so the unbind runs after every task already queued.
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

    public interface ExceptionHandler {
        void onError(Exception ex);
    }

    public interface Task<T> {
        void onRun(T t) throws Exception;
    }

    public interface AsInterface<T> {
        T asInterface(IBinder iBinder);
    }

    /**
     * Bundles the lock, its condition and the binding flag. The flag and condition are read and
     * changed only while the lock is held.
     */
    public static class BindState {
        private final ReentrantLock mLock = new ReentrantLock();
        private final Condition mCondition;
        private boolean mIsBinding = false;

        public BindState() {
            mCondition = mLock.newCondition();
        }

        static Condition getCondition(BindState state) {
            return state.mCondition;
        }

        static boolean isBinding(BindState state) {
            return state.mIsBinding;
        }

        static ReentrantLock getLock(BindState state) {
            return state.mLock;
        }

        static void setBinding(BindState state, boolean binding) {
            state.mIsBinding = binding;
        }
    }

    /**
     * Uses handleException as the handler, so any task failure also drops the service.
     */
    public void execute(final Task<T> task) {
        this.execute(task, this::handleException);
    }

    /**
     * Both arguments are checked at once, but the task runs later on the executor thread. The
     * caller gets no return value or exception from the task.
     */
    public void execute(final Task<T> task, final ExceptionHandler handler) {
        Objects.requireNonNull(task);
        Objects.requireNonNull(handler);
        Runnable runnable = () -> {
            T tmpService = getService();
            try {
                // Binds only when nothing is bound yet; this blocks the shared thread for up to 20
                // seconds.
                if (tmpService == null) {
                    binderService();
                    tmpService = getService();
                }

                // Still null after the wait: a timeout, a failed bind or a link error. The handler
                // gets an error and the task does not run.
                if (tmpService == null) {
                    handler.onError(new RuntimeException("service is null,bind failed"));
                    return;
                }

                // Exceptions thrown by the task reach the handler instead of the executor thread.
                task.onRun(tmpService);
            } catch (Exception ex) {
                handler.onError(ex);
            }
        };

        sExecutor.execute(runnable);
    }
}
