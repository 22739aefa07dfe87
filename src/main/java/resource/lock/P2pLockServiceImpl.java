/*
 * Grants and releases the point-to-point channel resource by driving one lock object per bizId
 * from the lock provider and turning its asynchronous callbacks into a blocking result.
 * requireResourceInternal records a PendingRequest for the bizId and creates the lock on first
 * use, with callbacks that complete that request's future. It asks the conflict manager whether a
 * current holder may be preempted, then requests the lock and waits on the future for up to the
 * request's timeout. The locks and pendingRequests maps, both keyed by bizId, are shared between
 * callers and callback threads, and releaseResource drops the lock so the next require builds a
 * fresh one.
 */
package resource.lock;

import android.content.Context;
import android.text.TextUtils;

import com.drariro.kit.lock.LockHolder;
import com.drariro.kit.lock.LockProviderFacade;
import com.drariro.kit.lock.LockStatusListener;
import com.drariro.kit.lock.DrariRoLock;
import com.drariro.kit.lock.DrariRoLockCallback;
import com.xiaomi.resource.lock.common.AllocationResult;
import com.xiaomi.resource.lock.common.Resource;
import com.xiaomi.resource.lock.common.ResourceLockLog;
import com.xiaomi.resource.lock.common.RulesManager;

import app.resource.ResourceConflictManager;
import app.resource.ResourceRequest;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Handles only the "res:channel_p2p" and "res:channel_p2p_only" resource types, through one DrariRo
 * lock per bizId. Result codes are 0 for granted, 203 for denied or refused, 200 for a failed
 * wait, 1 for a non-P2P resource and 100 for a null resource.
 */
class P2pLockServiceImpl implements ResourceService {

    /**
     * Set once by getInstance; volatile so the unsynchronized first check sees a fully built
     * object.
     */
    private static volatile P2pLockServiceImpl instance;

    private final Context context;

    /**
     * One lock per bizId, reused across requires until releaseResource removes it; its callbacks
     * are bound when it is created.
     */
    private final Map<String, DrariRoLock> locks;

    /**
     * Holds the latest request per bizId; each require overwrites the entry, so callbacks from a
     * reused lock complete the future of the newest request for that bizId.
     */
    private final Map<String, PendingRequest> pendingRequests;

    /**
     * Decides whether a request may take the channel from its current holder and whether the owner
     * should give it up to a requester.
     */
    private final ResourceConflictManager preemptPolicy;

    /**
     * Pairs a request with the future that the lock callbacks complete.
     */
    private static class PendingRequest {
        private final ResourceRequest request;

        private final CompletableFuture<AllocationResult> future;

        public PendingRequest(ResourceRequest request, CompletableFuture<AllocationResult> future) {
            this.request = request;
            this.future = future;
        }

        public CompletableFuture<AllocationResult> getFuture() {
            return future;
        }

        public ResourceRequest getRequest() {
            return request;
        }
    }

    /**
     * Double-checked locking: only the first caller's Context is kept, and Contexts passed on
     * later calls are ignored.
     */
    public static P2pLockServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (P2pLockServiceImpl.class) {
                if (instance == null) {
                    instance = new P2pLockServiceImpl(context);
                }
            }
        }
        return instance;
    }


    public P2pLockServiceImpl(Context context) {
        this.locks = new ConcurrentHashMap<>();
        this.pendingRequests = new ConcurrentHashMap<>();
        this.context = context;
        RulesManager.getInstance().loadRules(context);
        preemptPolicy = new ResourceConflictManager(context);
    }

    /**
     * True only for the two P2P type strings; a null resource or any other type gives false, which
     * sends the caller to the code-1 or code-100 branch.
     */
    private boolean isRequireP2p(Resource requireResource) {
        if (requireResource != null) {
            String type = requireResource.getType();
            if (Objects.equals(type, "res:channel_p2p") ||
                    Objects.equals(type, "res:channel_p2p_only")) {
                ResourceLockLog.logInfo("P2PLockServiceImpl", "isRequireP2p: required resource is P2P");
                return true;
            }
        }
        return false;
    }

    private AllocationResult requireResourceInternal(ResourceRequest request) {
        String bizId = request.getBizId();
        Resource requireResource = request.getResource();
        ResourceLockLog.logDebug("P2PLockServiceImpl", "requireResourceInternal: requireResource=" + requireResource);
        CompletableFuture<AllocationResult> requireFuture = new CompletableFuture<>();
        // Registered before the lock is created or requested, so a callback that fires at once can
        // already find the future. The entry is stored even for non-P2P or refused requests.
        pendingRequests.put(bizId, new PendingRequest(request, requireFuture));
        AllocationResult requireAllocationResult = new AllocationResult(bizId, requireResource);
        if (isRequireP2p(requireResource)) {
            DrariRoLock lock = locks.get(bizId);
            // Only the first require for a bizId builds the lock and its callbacks; they capture
            // bizId and look up the pending entry when they fire, not this request.
            if (lock == null) {
                lock = LockProviderFacade.requireLock(context, "urn:mi-lock:local-device:P2P", bizId, new DrariRoLockCallback() {

                    @Override
                    public void onLockGranted(String lockName, String requester) {
                        ResourceLockLog.logInfo("P2PLockServiceImpl", "onLockGranted: " + requester + " require p2p resource success");
                        PendingRequest pendingRequest = pendingRequests.get(bizId);
                        if (pendingRequest != null) {
                            ResourceRequest request = pendingRequest.getRequest();
                            CompletableFuture<AllocationResult> requireFuture = pendingRequest.getFuture();
                            // The granted result always names res:channel_p2p, also when
                            // res:channel_p2p_only was asked for.
                            Resource requireResource = new Resource("res:channel_p2p");
                            AllocationResult requireAllocationResult = new AllocationResult(request.getBizId(), requireResource);
                            requireAllocationResult.setResultCode(0);
                            ResourceLockLog.logDebug("P2PLockServiceImpl",
                                    "onLockGranted: requireFuture=" + requireFuture + ", requireResource=" + request.getResource());
                            requireFuture.complete(requireAllocationResult);
                        }
                    }

                    @Override
                    public void onRequestLockDenied(String lockName, String requester) {
                        ResourceLockLog.logInfo("P2PLockServiceImpl", "onRequestLockDenied: " + requester + " require p2p resource denied");
                        // Completing the future with 203 wakes the waiting require before its
                        // timeout runs out.
                        PendingRequest pendingRequest = pendingRequests.get(bizId);
                        if (pendingRequest != null) {
                            ResourceRequest request = pendingRequest.getRequest();
                            CompletableFuture<AllocationResult> requireFuture = pendingRequest.getFuture();
                            Resource requireResource = new Resource("res:channel_p2p");
                            AllocationResult requireAllocationResult = new AllocationResult(request.getBizId(), requireResource);
                            requireAllocationResult.setResultCode(203);
                            requireFuture.complete(requireAllocationResult);
                        }
                    }

                    @Override
                    public void onLockRevoked(String lockName, String requester) {
                        ResourceLockLog.logInfo("P2PLockServiceImpl", "onLockRevoked: " + requester + " revoked p2p resource");
                    }

                    @Override
                    public boolean onAcceptUnlock(String lockName, String requester, String lock_owner) {
                        ResourceLockLog.logInfo("P2PLockServiceImpl", "onAcceptUnlock: " + requester + " preempt p2p resource");
                        // Check if P2P resource should be yielded based on rules
                        PendingRequest pendingRequest = pendingRequests.get(bizId);
                        if (pendingRequest != null) {
                            ResourceRequest pending = pendingRequest.getRequest();
                            String curLockBizId = requester;
                            String resource = "res:channel_p2p";

                            // Check if should yield based on rules
                            if (preemptPolicy.needYield(resource, curLockBizId, pending)) {
                                pending.getListener().onDecision(pending.getBizId(),
                                        curLockBizId, null, resource);
                                return true; // yielded
                            }
                        }
                        return false; // not yielded
                    }
                });

                // The status listener is attached only when the lock is first built, and only if
                // that first request is persistent; later persistent requests on the same lock add
                // none.
                if (request.isPersistent()) {
                    lock.setWeakLockStatusListener(new LockStatusListener() {

                        // Last owner seen; null until the first grant, so the first grant only
                        // records the owner and notifies nobody.
                        String curBizId = null;

                        @Override
                        public void onLockGranted(String lockName, String requester, String identifier, String lock_owner) {
                            ResourceLockLog.logInfo("P2PLockServiceImpl", "onLockGranted: " + lock_owner + " p2p resource is granted, curBizId=" + this.curBizId);
                            // Example: owner A, then a grant to B, sends onStatus(A,
                            // res:channel_p2p) to this bizId's listener, and curBizId becomes B. A
                            // repeated grant to A sends nothing.
                            if (this.curBizId != null && !TextUtils.equals(this.curBizId, lock_owner)) {
                                PendingRequest pendingRequest = pendingRequests.get(bizId);
                                if (pendingRequest != null) {
                                    pendingRequest.getRequest().getListener().onStatus(this.curBizId, "res:channel_p2p");
                                }
                            }
                            this.curBizId = lock_owner;
                        }
                    });
                }
                locks.put(bizId, lock);
            }
            LockHolder holder = lock.getCurrentLockHolder();
            // A free lock skips the preemption check and goes straight to requestLock.
            if (holder.isNoneHolder()) {
                ResourceLockLog.logInfo("P2PLockServiceImpl",
                        "requireResource: p2p resource is free");
            } else {
                // Permission to use this resource may be competitive
                boolean flag = preemptPolicy.canPreempt("res:channel_p2p", holder.tag(), request);
                if (!flag) {
                    ResourceLockLog.logError("P2PLockServiceImpl",
                            "requireResource: p2p resource be reject");
                    requireAllocationResult.setBizId(bizId);
                    requireAllocationResult.setCurBizId(holder.tag());
                    requireAllocationResult.setResultCode(203);
                    requireAllocationResult.setAvailableResource(new Resource("res:channel_p2p"));
                    return requireAllocationResult;
                }
            }
            // The same timeout bounds both the lock request and the wait; the callback completing
            // requireFuture ends the wait early.
            lock.requestLock(request.getTimeoutMillis());
            try {
                // A timeout, an interruption or a failed future all land in the catch and give
                // result code 200.
                return requireFuture.get(request.getTimeoutMillis(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                requireAllocationResult = new AllocationResult(bizId, new Resource("res:channel_p2p"));
                requireAllocationResult.setResultCode(200);
                ResourceLockLog.logWarnWithThrowable("P2PLockServiceImpl",
                        "requireResource: require p2p source failed, error: ", e);
            }
            return requireAllocationResult;
        } else {
            // A non-null resource that is not P2P gives code 1; a null resource falls through to
            // code 100.
            if (requireResource != null) {
                requireAllocationResult.setResultCode(1);
                return requireAllocationResult;
            }
        }
        ResourceLockLog.logError("P2PLockServiceImpl",
                "requireResource: invalid require, require resource param is null");
        requireAllocationResult.setResultCode(100);
        return requireAllocationResult;
    }

    @Override
    public AllocationResult requireResource(ResourceRequest request) {
        ResourceLockLog.logInfo("P2PLockServiceImpl", "requireResource: sync require resource");
        return requireResourceInternal(request);
    }

    @Override
    public int releaseResource(ResourceRequest request) {
        // Removing the lock means the next require for this bizId creates a new lock with new
        // callbacks. Returns the lock's own release code, or 1 when no lock is held for the bizId.
        DrariRoLock lock = locks.remove(request.getBizId());
        if (lock != null) {
            return lock.release();
        }
        ResourceLockLog.logError("P2PLockServiceImpl", "releaseResource: p2p resource is null");
        return 1;
    }


}
