/*
 * Keeps two maps under one monitor: every registered lock by uri, and the single holder of each
 * uri. A lock comes from getLock, which reuses a lock with the same uri and tag, or from
 * requireLock, which always makes a new one. requestLock, requestTryLock, requestUnlock and
 * release change the holder through tryAcquire, grant, revoke and deny. Each grant or revoke wakes
 * threads waiting in requestLock, so they can try again.
 */
package com.drariro.kit.lock;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Lock client behind LockProviderFacade. It arbitrates the named locks (one holder per uri) among
 * all lock objects made in this process. A request for a held lock asks the holder's callback
 * (onAcceptUnlock) whether it yields: if so the holder is revoked and the requester granted,
 * otherwise the requester waits (requestLock) or is denied (requestTryLock). Callbacks run on the
 * executor given to the constructor, in order per call.
 */
final class MiShareReceiver implements LockProvider {
    private static final String TAG = "LockClient";

    /**
     * RESULT_DENIED comes from requestLock, RESULT_NOT_HOLDER from requestUnlock, and
     * RESULT_RELEASED from requestLock or release on a released lock; only RESULT_OK is zero.
     */
    static final int RESULT_OK = 0;
    static final int RESULT_DENIED = ErrorCodes.OFFSET_MINUS_TWO;
    static final int RESULT_NOT_HOLDER = ErrorCodes.withOffset(-3);
    static final int RESULT_RELEASED = ErrorCodes.withOffset(-4);

    private final Executor callbackExecutor;
    private final String identifier;
    /**
     * Guards every lock state below; waiting requesters wait on it.
     */
    private final Object monitor = new Object();
    /**
     * At most one entry per uri: the lock that holds it now.
     */
    private final Map<String, LockImpl> holders = new HashMap<>();
    /**
     * Every lock not yet released, grouped by uri. getLock searches it, grant reaches the status
     * listeners through it, and a uri's entry is removed when its last lock is released.
     */
    private final Map<String, List<LockImpl>> locksByUri = new HashMap<>();

    /**
     * The process name, reported to status listeners and by getCurrentLockHolder as the holder's
     * identifier.
     */
    MiShareReceiver(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
        String processName = Application.getProcessName();
        this.identifier = processName != null ? processName : "";
    }

    /**
     * A lock from here has no callback, so as holder it never yields in tryAcquire, and grants and
     * denials reach it only through a status listener.
     */
    @Override
    public DrariRoLock getLock(String uri, String tag) {
        synchronized (this.monitor) {
            List<LockImpl> locks = this.locksByUri.get(uri);
            if (locks != null) {
                for (LockImpl lock : locks) {
                    if (TextUtils.equals(lock.tag, tag)) {
                        return lock;
                    }
                }
            }
            return register(new LockImpl(uri, tag, null));
        }
    }

    /**
     * Two calls with the same uri and tag give two separate locks that compete with each other.
     */
    @Override
    public DrariRoLock requireLock(Context context, String uri, String tag, DrariRoLockCallback callback) {
        synchronized (this.monitor) {
            return register(new LockImpl(uri, tag, callback));
        }
    }

    private LockImpl register(LockImpl lock) {
        List<LockImpl> locks = this.locksByUri.get(lock.uri);
        if (locks == null) {
            locks = new ArrayList<>();
            this.locksByUri.put(lock.uri, locks);
        }
        locks.add(lock);
        DrariRoLogger.logDebug(TAG, "register lock uri=%s tag=%s", lock.uri, lock.tag);
        return lock;
    }

    /**
     * Callbacks are handed to the executor wrapped in SafeCalls.runQuietly, never called under the
     * monitor; onAcceptUnlock in tryAcquire is the one exception.
     */
    private void post(Runnable runnable) {
        this.callbackExecutor.execute(() -> SafeCalls.runQuietly(runnable::run));
    }

    /**
     * Must hold the monitor. Makes the lock the holder of its uri and tells its callback and every
     * status listener on that uri.
     */
    private void grant(final LockImpl lock) {
        this.holders.put(lock.uri, lock);
        DrariRoLogger.logInfo(TAG, "granted uri=%s tag=%s", lock.uri, lock.tag);
        final DrariRoLockCallback callback = lock.callback;
        if (callback != null) {
            post(() -> callback.onLockGranted(lock.uri, lock.tag));
        }
        // Every lock on the uri with a live status listener, the new holder included, hears the
        // grant with its own tag, this process's identifier and the holder's tag.
        List<LockImpl> locks = this.locksByUri.get(lock.uri);
        if (locks != null) {
            for (LockImpl other : locks) {
                final LockStatusListener listener = other.listener != null ? other.listener.get() : null;
                if (listener != null) {
                    post(() -> listener.onLockGranted(lock.uri, other.tag, this.identifier, lock.tag));
                }
            }
        }
    }

    /**
     * Must hold the monitor. Takes the lock away from its holder and wakes waiting requesters.
     */
    private void revoke(final LockImpl holder) {
        this.holders.remove(holder.uri);
        DrariRoLogger.logInfo(TAG, "revoked uri=%s tag=%s", holder.uri, holder.tag);
        final DrariRoLockCallback callback = holder.callback;
        if (callback != null) {
            // One posted task, so the holder always sees onBeforeLockRevoke before onLockRevoked.
            post(() -> {
                callback.onBeforeLockRevoke(holder.uri, holder.tag);
                callback.onLockRevoked(holder.uri, holder.tag);
            });
        }
        // Wakes requestLock waiters so they retry now that the uri is free.
        this.monitor.notifyAll();
    }

    /**
     * Must hold the monitor. True when the lock now holds its uri: it was free, already ours, or
     * the holder agreed to yield.
     */
    private boolean tryAcquire(LockImpl lock) {
        LockImpl holder = this.holders.get(lock.uri);
        // Already holding returns true without granting again, so no second onLockGranted is sent.
        if (holder == lock) {
            return true;
        }
        if (holder == null) {
            grant(lock);
            return true;
        }
        DrariRoLockCallback holderCallback = holder.callback;
        // Runs synchronously on the requesting thread with the monitor held; a holder without a
        // callback never yields.
        boolean yields = holderCallback != null && holderCallback.onAcceptUnlock(lock.uri, lock.tag, holder.tag);
        if (yields) {
            revoke(holder);
            grant(lock);
            return true;
        }
        return false;
    }

    private void deny(final LockImpl lock) {
        DrariRoLogger.logInfo(TAG, "denied uri=%s tag=%s", lock.uri, lock.tag);
        final DrariRoLockCallback callback = lock.callback;
        if (callback != null) {
            post(() -> callback.onRequestLockDenied(lock.uri, lock.tag));
        }
    }

    private final class LockImpl implements DrariRoLock {
        final String uri;
        final String tag;
        final DrariRoLockCallback callback;
        /**
         * Held weakly, so a listener that has been garbage-collected is skipped silently in grant.
         */
        volatile WeakReference<LockStatusListener> listener;
        volatile boolean released;

        LockImpl(String uri, String tag, DrariRoLockCallback callback) {
            this.uri = uri;
            this.tag = tag;
            this.callback = callback;
        }

        @Override
        public int requestLock(long timeoutInMillis) {
            synchronized (MiShareReceiver.this.monitor) {
                if (this.released) {
                    return RESULT_RELEASED;
                }
                // A negative timeout counts as 0; with 0, a first failed attempt is denied at once
                // without waiting.
                long deadline = System.currentTimeMillis() + Math.max(0L, timeoutInMillis);
                // A timeout near Long.MAX_VALUE overflows the sum to a negative deadline, which
                // then means waiting with no limit.
                if (deadline < 0) {
                    deadline = Long.MAX_VALUE;
                }
                // The loop re-checks after every wake-up, spurious ones included, until the lock
                // is granted, released or the deadline passes.
                while (this.released || !tryAcquire(this)) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0 || this.released) {
                        deny(this);
                        return RESULT_DENIED;
                    }
                    try {
                        // wait gives up the monitor, so holders can unlock or release meanwhile;
                        // their notifyAll ends the wait early.
                        MiShareReceiver.this.monitor.wait(remaining);
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again for the caller, and the request ends as
                        // denied.
                        Thread.currentThread().interrupt();
                        deny(this);
                        return RESULT_DENIED;
                    }
                }
                return RESULT_OK;
            }
        }

        @Override
        public void requestTryLock() {
            synchronized (MiShareReceiver.this.monitor) {
                // The outcome arrives only through the callback, as onLockGranted from grant or
                // onRequestLockDenied from deny.
                if (this.released || !tryAcquire(this)) {
                    deny(this);
                }
            }
        }

        @Override
        public int requestUnlock() {
            synchronized (MiShareReceiver.this.monitor) {
                // Unlocking does not release the lock, so it can be requested again afterwards.
                if (MiShareReceiver.this.holders.get(this.uri) != this) {
                    return RESULT_NOT_HOLDER;
                }
                revoke(this);
                return RESULT_OK;
            }
        }

        @Override
        public int release() {
            synchronized (MiShareReceiver.this.monitor) {
                if (this.released) {
                    return RESULT_RELEASED;
                }
                // A held lock is revoked first, so waiters on the uri can take it.
                if (MiShareReceiver.this.holders.get(this.uri) == this) {
                    revoke(this);
                }
                this.released = true;
                List<LockImpl> locks = MiShareReceiver.this.locksByUri.get(this.uri);
                if (locks != null) {
                    locks.remove(this);
                    if (locks.isEmpty()) {
                        MiShareReceiver.this.locksByUri.remove(this.uri);
                    }
                }
                // Also wakes any thread blocked in requestLock on this same lock, which then sees
                // released and is denied.
                MiShareReceiver.this.monitor.notifyAll();
                return RESULT_OK;
            }
        }

        @Override
        public boolean isReleased() {
            return this.released;
        }

        @Override
        public String uri() {
            return this.uri;
        }

        @Override
        public String tag() {
            return this.tag;
        }

        @Override
        public void setWeakLockStatusListener(LockStatusListener listener) {
            // null clears the listener.
            this.listener = listener == null ? null : new WeakReference<>(listener);
        }

        /**
         * The holder of this lock's uri, or the none holder (empty identifier and tag).
         */
        @Override
        public LockHolder getCurrentLockHolder() {
            // Read under the monitor so the holder cannot change during the lookup.
            synchronized (MiShareReceiver.this.monitor) {
                LockImpl holder = MiShareReceiver.this.holders.get(this.uri);
                if (holder == null) {
                    return new TaggedLockHolder("", "");
                }
                return new TaggedLockHolder(MiShareReceiver.this.identifier, holder.tag);
            }
        }
    }
}
