package com.xiaomi.continuity.infra;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Runs jobs against a bound service and takes care of the binding: the first job binds the
 * service, jobs posted before it connects wait in a queue, and the binding is dropped again when
 * the service dies, on unbind(), or after an idle time if the connector asks for one.
 *
 * @param <I> the service's binder interface
 */
public interface ServiceConnector<I extends IInterface> {

    /**
     * Runs job against the service once it is connected, on the connector's job handler.
     *
     * @return a future completed with the job's result, or exceptionally with what it threw or
     * with a CancellationException when the connector is unbound first
     */
    <R> CompletableFuture<R> postForResult(Job<I, R> job);

    /**
     * Callbacks for connection changes; replaces any earlier ones. Null removes them.
     */
    void setServiceLifecycleCallbacks(ServiceLifecycleCallbacks<I> callbacks);

    /**
     * Drops the binding now and cancels the jobs still waiting for the service.
     */
    void unbind();

    /**
     * A call against the service. It may throw, RemoteException in particular.
     */
    @FunctionalInterface
    interface Job<II, R> {
        R run(II service) throws Exception;
    }

    /**
     * Connection changes of the service, called on the job handler.
     */
    interface ServiceLifecycleCallbacks<T extends IInterface> {
        default void onConnected(T service) {
        }

        default void onDisconnected(T service) {
        }

        default void onBinderDied() {
        }
    }

    /**
     * The connector itself. Subclasses pick the thread jobs run on (getJobHandler), how the binder
     * becomes the interface (binderAsInterface, or the function given to the constructor) and the
     * idle time after which the binding is dropped (getAutoDisconnectTimeoutMs, <= 0 keeps it).
     */
    class Impl<I extends IInterface> implements ServiceConnector<I>, ServiceConnection,
            IBinder.DeathRecipient {
        private static final String TAG = "ServiceConnector";
        private static final long DEFAULT_AUTO_DISCONNECT_TIMEOUT_MS = 15_000;

        private final Context mContext;
        private final Intent mIntent;
        private final int mBindingFlags;
        private final Function<IBinder, I> mBinderAsInterface;
        private final Object mLock = new Object();
        private final ArrayDeque<PendingJob<I, ?>> mQueue = new ArrayDeque<>();
        private final Runnable mTimeoutDisconnect = () -> unbindJobThread(true);

        private Handler mHandler;
        private ServiceLifecycleCallbacks<I> mCallbacks;
        private I mService;
        private IBinder mBinder;
        private boolean mBinding;
        private int mRunningJobs;

        /**
         * @param bindingFlags extra Context.BIND_* flags; BIND_AUTO_CREATE is always added so
         *                     the first job starts the service
         * @param binderAsInterface turns the binder into the interface; may be null when the
         *                          subclass overrides binderAsInterface
         */
        public Impl(Context context, Intent intent, int bindingFlags,
                    Function<IBinder, I> binderAsInterface) {
            mContext = Objects.requireNonNull(context).getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            mIntent = Objects.requireNonNull(intent);
            mBindingFlags = bindingFlags | Context.BIND_AUTO_CREATE;
            mBinderAsInterface = binderAsInterface;
        }

        /**
         * The handler jobs and callbacks run on. The default is the main thread.
         */
        public Handler getJobHandler() {
            return new Handler(Looper.getMainLooper());
        }

        /**
         * Idle time in ms after the last job before the binding is dropped; <= 0 keeps it.
         */
        public long getAutoDisconnectTimeoutMs() {
            return DEFAULT_AUTO_DISCONNECT_TIMEOUT_MS;
        }

        public I binderAsInterface(IBinder service) {
            if (mBinderAsInterface == null) {
                throw new IllegalStateException(
                        "no binderAsInterface function given and the method is not overridden");
            }
            return mBinderAsInterface.apply(service);
        }

        private Handler handler() {
            synchronized (mLock) {
                if (mHandler == null) {
                    mHandler = getJobHandler();
                }
                return mHandler;
            }
        }

        @Override
        public <R> CompletableFuture<R> postForResult(Job<I, R> job) {
            Objects.requireNonNull(job);
            PendingJob<I, R> pending = new PendingJob<>(job);
            if (!handler().post(() -> enqueueJobThread(pending))) {
                pending.future.completeExceptionally(
                        new IllegalStateException("job handler is not running"));
            }
            return pending.future;
        }

        @Override
        public void setServiceLifecycleCallbacks(ServiceLifecycleCallbacks<I> callbacks) {
            synchronized (mLock) {
                mCallbacks = callbacks;
            }
        }

        @Override
        public void unbind() {
            handler().post(() -> unbindJobThread(true));
        }

        private void enqueueJobThread(PendingJob<I, ?> job) {
            handler().removeCallbacks(mTimeoutDisconnect);
            I service;
            synchronized (mLock) {
                service = mService;
                if (service == null) {
                    mQueue.add(job);
                }
            }
            if (service != null) {
                runJob(job, service);
                return;
            }
            bindIfNeeded();
        }

        private void bindIfNeeded() {
            synchronized (mLock) {
                if (mBinding || mService != null) {
                    return;
                }
                mBinding = true;
            }
            boolean bound;
            try {
                // Connection callbacks run on the job thread, not the main thread: a caller may
                // block the main thread waiting for a job that needs the binder.
                bound = mContext.bindService(mIntent, mBindingFlags, handler()::post, this);
            } catch (SecurityException e) {
                Log.e(TAG, "bindService " + mIntent.getComponent() + " refused", e);
                bound = false;
            }
            if (!bound) {
                Log.e(TAG, "could not bind to " + mIntent.getComponent());
                synchronized (mLock) {
                    mBinding = false;
                }
                // Nothing will connect, so every waiting job fails now instead of hanging.
                failQueue(new IllegalStateException("cannot bind " + mIntent.getComponent()));
                try {
                    mContext.unbindService(this);
                } catch (IllegalArgumentException ignored) {
                    // never registered
                }
            }
        }

        private <R> void runJob(PendingJob<I, R> job, I service) {
            mRunningJobs++;
            try {
                job.future.complete(job.job.run(service));
            } catch (Throwable t) {
                job.future.completeExceptionally(t);
            } finally {
                mRunningJobs--;
                scheduleAutoDisconnect();
            }
        }

        private void scheduleAutoDisconnect() {
            long timeout = getAutoDisconnectTimeoutMs();
            boolean idle;
            synchronized (mLock) {
                idle = mQueue.isEmpty() && mRunningJobs == 0;
            }
            if (timeout > 0 && idle) {
                Handler h = handler();
                h.removeCallbacks(mTimeoutDisconnect);
                h.postDelayed(mTimeoutDisconnect, timeout);
            }
        }

        private void failQueue(Throwable reason) {
            List<PendingJob<I, ?>> jobs;
            synchronized (mLock) {
                jobs = new ArrayList<>(mQueue);
                mQueue.clear();
            }
            for (PendingJob<I, ?> job : jobs) {
                job.future.completeExceptionally(reason);
            }
        }

        /**
         * @param notifyDisconnected whether a connected service is reported through
         *                           onDisconnected; a dead binder is reported as onBinderDied
         *                           instead
         */
        private void unbindJobThread(boolean notifyDisconnected) {
            handler().removeCallbacks(mTimeoutDisconnect);
            I service;
            IBinder binder;
            boolean wasBinding;
            ServiceLifecycleCallbacks<I> callbacks;
            synchronized (mLock) {
                service = mService;
                binder = mBinder;
                wasBinding = mBinding || service != null;
                mService = null;
                mBinder = null;
                mBinding = false;
                callbacks = mCallbacks;
            }
            if (binder != null) {
                try {
                    binder.unlinkToDeath(this, 0);
                } catch (NoSuchElementException ignored) {
                    // the binder already died
                }
            }
            if (wasBinding) {
                try {
                    mContext.unbindService(this);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "unbind: not bound");
                }
            }
            failQueue(new CancellationException("ServiceConnector#unbind"));
            if (notifyDisconnected && service != null && callbacks != null) {
                callbacks.onDisconnected(service);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            handler().post(() -> onConnectedJobThread(binder));
        }

        private void onConnectedJobThread(IBinder binder) {
            I service;
            try {
                service = binderAsInterface(binder);
                binder.linkToDeath(this, 0);
            } catch (Exception e) {
                Log.e(TAG, "service connected but unusable: " + e.getMessage());
                synchronized (mLock) {
                    mBinding = false;
                }
                try {
                    mContext.unbindService(this);
                } catch (IllegalArgumentException ignored) {
                    // never registered
                }
                failQueue(e);
                return;
            }
            List<PendingJob<I, ?>> jobs;
            ServiceLifecycleCallbacks<I> callbacks;
            synchronized (mLock) {
                mService = service;
                mBinder = binder;
                mBinding = false;
                jobs = new ArrayList<>(mQueue);
                mQueue.clear();
                callbacks = mCallbacks;
            }
            if (callbacks != null) {
                callbacks.onConnected(service);
            }
            for (PendingJob<I, ?> job : jobs) {
                runJob(job, service);
            }
            scheduleAutoDisconnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system rebinds by itself once the service is back (the binding is kept), so
            // only the stale interface is dropped here.
            handler().post(() -> {
                I service;
                IBinder binder;
                ServiceLifecycleCallbacks<I> callbacks;
                synchronized (mLock) {
                    service = mService;
                    binder = mBinder;
                    mService = null;
                    mBinder = null;
                    mBinding = mBinding || service != null;
                    callbacks = mCallbacks;
                }
                if (binder != null) {
                    try {
                        binder.unlinkToDeath(this, 0);
                    } catch (NoSuchElementException ignored) {
                        // the binder already died
                    }
                }
                if (service != null && callbacks != null) {
                    callbacks.onDisconnected(service);
                }
            });
        }

        @Override
        public void binderDied() {
            handler().post(() -> {
                ServiceLifecycleCallbacks<I> callbacks;
                synchronized (mLock) {
                    callbacks = mCallbacks;
                }
                // The dead binding is dropped completely; the next job binds again.
                unbindJobThread(false);
                if (callbacks != null) {
                    callbacks.onBinderDied();
                }
            });
        }

        @Override
        public String toString() {
            synchronized (mLock) {
                return "ServiceConnector{" + mIntent.getComponent()
                        + ", connected=" + (mService != null)
                        + ", binding=" + mBinding
                        + ", queued=" + mQueue.size() + '}';
            }
        }

        private static final class PendingJob<I, R> {
            final Job<I, R> job;
            final CompletableFuture<R> future = new CompletableFuture<>();

            PendingJob(Job<I, R> job) {
                this.job = job;
            }
        }
    }
}
