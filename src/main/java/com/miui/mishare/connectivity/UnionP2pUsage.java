/*
 * Holds one system P2P lock for the whole app on behalf of any number of users and reports whether
 * it was granted. startUse counts a user, requests the lock on the first one, then waits up to 5
 * seconds on grantFuture, which the grant or deny callback completes. endAllUse drops every user
 * at once and releases the lock. When the lock is not granted, the current holder's tag is
 * reported instead.
 */
package com.miui.mishare.connectivity;

import com.drariro.kit.lock.LockHolder;
import com.drariro.kit.lock.LockProviderFacade;
import com.drariro.kit.lock.DrariRoLock;
import com.drariro.kit.lock.DrariRoLockCallback;
import com.miui.mishare.MiShareApplication;

import app.util2.MiShareLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.connection.LyraHandler;

/**
 * Shares the device-wide P2P lock through one DrariRoLock, with a single use count for all peers.
 * useCount changes only in LyraHandler tasks; grantFuture is also read from the lock callbacks.
 */
public class UnionP2pUsage extends P2pUsage {
    /**
     * Shared holder used on a grant, so startUse reports tag "" without asking the lock who holds
     * it.
     */
    private static final LockHolder NONE_HOLDER = new LockHolderNone();
    private static UnionP2pUsage instance = null;
    /**
     * One future per lock attempt: TRUE on grant, FALSE on deny or a failed request. It is
     * replaced only when it is null or already done.
     */
    private CompletableFuture grantFuture;
    private final DrariRoLock lock;
    private int useCount;

    private UnionP2pUsage() {
        this.useCount = 0;
        this.grantFuture = null;
        MiShareLogger.info("UnionP2pUsage", "UnionP2pUsage()");
        // The callback is registered once for the P2P lock URI under tag "mishare". Revoke notices
        // are only logged and change neither useCount nor grantFuture.
        this.lock = LockProviderFacade.requireLock(MiShareApplication.getInstance(), "urn:mi-lock:local-device:P2P", "mishare", new DrariRoLockCallback() {
            @Override
            public void onLockGranted(String lId, String tag) {
                MiShareLogger.info("UnionP2pUsage", "onLockGranted(), tag=" + tag);
                // Reading into a local keeps the null check and the completion on the same future.
                CompletableFuture future = UnionP2pUsage.this.grantFuture;
                if (future != null) {
                    future.complete(Boolean.TRUE);
                } else {
                    // A grant that arrives with no attempt in flight is logged and dropped.
                    MiShareLogger.error("UnionP2pUsage", "onLockGranted(), mP2pGranted is null!");
                }
            }

            @Override
            public void onBeforeLockRevoke(String lId, String tag) {
                MiShareLogger.info("UnionP2pUsage", "onBeforeLockRevoke(), tag=" + tag);
            }

            @Override
            public void onLockRevoked(String lId, String tag) {
                MiShareLogger.info("UnionP2pUsage", "onLockRevoked(), tag=" + tag);
            }

            @Override
            public void onRequestLockDenied(String lockUri, String tag) {
                MiShareLogger.warn("UnionP2pUsage", "onRequestLockDenied(), tag=" + tag);
                CompletableFuture future = UnionP2pUsage.this.grantFuture;
                if (future != null) {
                    future.complete(Boolean.FALSE);
                } else {
                    MiShareLogger.error("UnionP2pUsage", "onRequestLockDenied(), mP2pGranted is null!");
                }
            }

            @Override
            public boolean onAcceptUnlock(String lId, String requestTag, String ownerTag) {
                MiShareLogger.info("UnionP2pUsage", "onAcceptUnlock(), tag=" + requestTag);
                // Agrees to an unlock only when it is requested under this app's own tag; any
                // other requester is refused.
                return requestTag.equals("mishare");
            }
        });
    }

    public static UnionP2pUsage getInstance() {
        UnionP2pUsage localInstance = instance;
        if (localInstance != null) {
            return localInstance;
        }
        synchronized (P2pUsage.class) {
            UnionP2pUsage existing = instance;
            if (existing != null) {
                return existing;
            }
            UnionP2pUsage inst = new UnionP2pUsage();
            instance = inst;
            return inst;
        }
    }

    private void tryLockP2p() {
        MiShareLogger.info("UnionP2pUsage", "tryLockP2p()");
        CompletableFuture future = this.grantFuture;
        // A new request is made only when no attempt is pending; an unfinished attempt is left
        // alone and logged.
        if (future == null || future.isDone()) {
            this.grantFuture = new CompletableFuture();
            try {
                this.lock.requestTryLock();
                return;
            } catch (Throwable t) {
                MiShareLogger.error("UnionP2pUsage", "tryLockP2p(), e=" + t);
                // A failed request completes the future with FALSE at once, so waitP2pGranted
                // returns without waiting the full 5 seconds.
                this.grantFuture.complete(Boolean.FALSE);
                return;
            }
        }
        MiShareLogger.error("UnionP2pUsage", "tryLockP2p(), LOCKING NOT FINISHED!");
    }

    private void unlockP2p() {
        MiShareLogger.info("UnionP2pUsage", "unlockP2p()");
        this.lock.requestUnlock();
    }

    /**
     * Blocks the LyraHandler task for up to 5 seconds. A timeout, an interruption or a null future
     * all yield false.
     */
    private boolean waitP2pGranted() {
        MiShareLogger.info("UnionP2pUsage", "waitP2pGranted()");
        CompletableFuture future = this.grantFuture;
        boolean granted = false;
        if (future != null) {
            try {
                granted = ((Boolean) future.get(5L, TimeUnit.SECONDS)).booleanValue();
            } catch (Throwable t) {
                MiShareLogger.error("UnionP2pUsage", "waitP2pGranted(), e=" + t);
            }
        }
        MiShareLogger.info("UnionP2pUsage", "waitP2pGranted(), ret=" + granted);
        return granted;
    }

    // Stands in for the holder when this app owns the P2P lock itself
    private static class LockHolderNone implements LockHolder {
        private LockHolderNone() {
        }

        @Override
        public String tag() {
            return "";
        }

        @Override
        public String identify() {
            return "";
        }

        @Override
        public boolean isNoneHolder() {
            return true;
        }
    }

    public void startUse(final P2pUsage.UsageCallback callback) {
        LyraHandler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MiShareLogger.info("UnionP2pUsage", "startUse(), useCount=" + UnionP2pUsage.this.useCount);
                UnionP2pUsage.this.useCount++;
                // Example: the count going from 0 to 1 requests the lock. A second startUse at
                // count 2 skips the request and waits on the same future; if it is already done,
                // it gets the first answer at once.
                if (UnionP2pUsage.this.useCount == 1) {
                    UnionP2pUsage.this.tryLockP2p();
                }
                boolean exclusive = UnionP2pUsage.this.waitP2pGranted();
                // When the lock is not granted, the lock is asked for its current holder and that
                // holder's tag is reported.
                LockHolder holder = exclusive ? NONE_HOLDER : UnionP2pUsage.this.lock.getCurrentLockHolder();
                MiShareLogger.info("UnionP2pUsage", "onP2pInUse(), exclusive=" + exclusive + ", usedBy=" + holder.tag());
                callback.onInUse(exclusive, holder.tag());
            }
        });
    }

    public void endAllUse() {
        LyraHandler.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MiShareLogger.info("UnionP2pUsage", "endAllUse(), useCount=" + UnionP2pUsage.this.useCount);
                // Does nothing while no use is counted, so repeated calls release the lock at most
                // once per set of uses. grantFuture stays done, so the next tryLockP2p starts a
                // fresh attempt.
                if (UnionP2pUsage.this.useCount > 0) {
                    UnionP2pUsage.this.useCount = 0;
                    UnionP2pUsage.this.unlockP2p();
                }
            }
        });
    }
}
