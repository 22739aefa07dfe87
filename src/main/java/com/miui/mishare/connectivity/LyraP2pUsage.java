/*
 * Counts, per peer device, how many users need the P2P-only channel, and holds a resource lock for
 * that peer while at least one does. startUse and endUse queue their work on the LyraHandler
 * executor, and useInfos and each UseInfo are changed only from those tasks. The first use of a
 * peer requests the lock and the last matching end releases it. startUse reports through the
 * callback whether this app has the channel exclusively or which other business holds it.
 */
package com.miui.mishare.connectivity;

import android.util.Log;

import com.miui.mishare.MiShareApplication;
import com.xiaomi.resource.lock.common.Resource;
import com.xiaomi.resource.lock.common.AllocationResult;
import com.xiaomi.resource.lock.common.CallListener;

import app.util2.MiShareLogger;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.connection.LyraHandler;

import app.resource.ResourceRequest;

import resource.lock.ResourceService;

import resource.lock.ResourceServiceFactory;

public class LyraP2pUsage extends P2pUsage {
    /**
     * Created lazily by getInstance, which locks on P2pUsage.class, the same monitor
     * UnionP2pUsage.getInstance uses.
     */
    private static LyraP2pUsage instance = null;
    private final ResourceService lockManager;
    /**
     * Keyed by peer device id. An entry is created on first use and kept after its count drops to
     * zero, so a later startUse reuses the same UseInfo.
     */
    private final HashMap<String, UseInfo> useInfos = new HashMap<>();

    /**
     * A non-null lockResult means a request returned a result that has not been released yet.
     */
    private static class UseInfo {
        ResourceRequest lockRequest = null;
        AllocationResult lockResult = null;
        final String peerDeviceId;
        /**
         * Number of startUse calls not yet matched by endUse for this peer.
         */
        int useCount = 0;

        public UseInfo(String peerDeviceId) {
            this.peerDeviceId = peerDeviceId;
        }
    }

    private LyraP2pUsage() {
        MiShareLogger.info("LyraP2pUsage", "LyraP2pUsage()");
        this.lockManager = ResourceServiceFactory.getService(MiShareApplication.getInstance());
    }

    /**
     * Double-checked: the fast path skips the lock, and the second check inside the lock lets only
     * one instance be built.
     */
    public static LyraP2pUsage getInstance() {
        LyraP2pUsage localInstance = instance;
        if (localInstance != null) {
            return localInstance;
        }
        synchronized (P2pUsage.class) {
            LyraP2pUsage lockedInstance = instance;
            if (lockedInstance != null) {
                return lockedInstance;
            }
            LyraP2pUsage inst = new LyraP2pUsage();
            instance = inst;
            return inst;
        }
    }


    /**
     * Builds a non-persistent request for the P2P-only channel resource bound to this peer, with a
     * 1 second timeout, and stores both the request and its result on info. A throw is logged and
     * leaves lockResult as it was, null for a fresh or released info, which startUse then reports
     * as exclusive.
     */
    private void tryLockP2p(UseInfo info) {
        MiShareLogger.info("LyraP2pUsage", "tryLockP2p(), peerDeviceId=" + info.peerDeviceId);
        try {
            // The listener only logs the decision; it changes neither the use count nor the stored
            // result.
            CallListener listener = new CallListener() {
                @Override
                public void onDecision(String bizId, String winnerBizId, String remoteDeviceId, String resourceType) {
                    MiShareLogger.error("LyraP2pUsage", "onReleaseResource(), winnerBizId=" + winnerBizId + ", peerDeviceId=" + remoteDeviceId);
                }
            };
            info.lockRequest = new ResourceRequest.Builder(MiShareApplication.getInstance(), "mishare")
                    .setResource(new Resource("res:channel_p2p_only"))
                    .setRemoteDeviceId(info.peerDeviceId)
                    .setTag("mishare")
                    .setTimeout(1L, TimeUnit.SECONDS)
                    .setPersistent(false)
                    .setListener(listener)
                    .build();
            info.lockResult = this.lockManager.requireResource(info.lockRequest);
            MiShareLogger.info("LyraP2pUsage", "tryLockP2p(): " + info.lockResult.getResultCode() + ", peerDeviceId=" + info.peerDeviceId + ", curBizId=" + info.lockResult.getCurBizId());
        } catch (Throwable t) {
            MiShareLogger.error("LyraP2pUsage", "tryLockP2p(): " + Log.getStackTraceString(t) + ", peerDeviceId=" + info.peerDeviceId);
        }
    }


    /**
     * Releases through the stored request and clears lockResult. If lockResult is null there is
     * nothing to release, and the call is only logged.
     */
    private void unlockP2p(UseInfo info) {
        MiShareLogger.info("LyraP2pUsage", "unlockP2p(), peerDeviceId=" + info.peerDeviceId);
        if (info.lockResult != null) {
            MiShareLogger.info("LyraP2pUsage", "unlockP2p(): " + this.lockManager.releaseResource(info.lockRequest) + ", peerDeviceId=" + info.peerDeviceId);
            info.lockResult = null;
            return;
        }
        MiShareLogger.error("LyraP2pUsage", "unlockP2p(): useResult=null, peerDeviceId=" + info.peerDeviceId);
    }

    public void startUse(final String peerDeviceId, final P2pUsage.UsageCallback callback) {
        LyraHandler.getInstance().execute(new Runnable() {
            public void run() {
                // UseInfo::new receives the peer id key, so a first call for a peer creates its
                // entry with count 0.
                UseInfo info = LyraP2pUsage.this.useInfos.computeIfAbsent(peerDeviceId, UseInfo::new);
                MiShareLogger.info("LyraP2pUsage", "startUse(), useCount=" + info.useCount);
                info.useCount++;
                // Only the 0 to 1 transition requests the lock. A second startUse for the same
                // peer skips the request and reports the stored outcome of the first.
                if (info.useCount == 1) {
                    LyraP2pUsage.this.tryLockP2p(info);
                }
                if (info.lockResult != null) {
                    // Result code 0 is reported as exclusive. Any other code reports the holder's
                    // business id from getCurBizId().
                    boolean excl = info.lockResult.getResultCode() == 0;
                    String useBy = "";
                    // A non-zero result code with no current business id leaves useBy as "".
                    if (!excl && info.lockResult.getCurBizId() != null) {
                        String curBizId = info.lockResult.getCurBizId();
                        // Collapse the holder's business id into a coarse usage name
                        switch (curBizId) {
                            // Example: a holder id "mirror_keyMouse" is reported as "mirror", and
                            // an unlisted id passes through unchanged.
                            case "easytether_hotspot":
                            case "easytether":
                                useBy = "easytether";
                                break;
                            case "mirror_vice":
                            case "mirror":
                            case "mirror_keyMouse":
                                useBy = "mirror";
                                break;
                            case "drariro":
                                useBy = "drariro";
                                break;
                            default:
                                useBy = info.lockResult.getCurBizId();
                                break;
                        }
                    }
                    MiShareLogger.info("LyraP2pUsage", "onP2pInUse(), resultCode=" + info.lockResult.getResultCode() + ", exclusive=" + excl + ", usedBy=" + useBy);
                    callback.onInUse(excl, useBy);
                    return;
                }
                // With no lock result, for example because the request threw, the callback gets
                // exclusive=true with an empty holder.
                MiShareLogger.error("LyraP2pUsage", "onP2pInUse(), useResult=null, exclusive=true, usedBy=");
                callback.onInUse(true, "");
            }
        });
    }

    public void endUse(final String peerDeviceId) {
        LyraHandler.getInstance().execute(new Runnable() {
            public void run() {
                UseInfo info = LyraP2pUsage.this.useInfos.get(peerDeviceId);
                MiShareLogger.info("LyraP2pUsage", "endUse(), peerDeviceId=" + peerDeviceId + ", useCount=" + (info != null ? info.useCount : 0));
                if (info != null) {
                    // Clamped at zero. With count 1, endUse drops it to 0 and unlocks. A further
                    // endUse keeps it at 0 and calls unlockP2p again, which finds lockResult null
                    // and only logs.
                    info.useCount = Math.max(0, info.useCount - 1);
                    if (info.useCount == 0) {
                        LyraP2pUsage.this.unlockP2p(info);
                        return;
                    }
                    return;
                }
                // An endUse for a peer that never started is logged and otherwise ignored.
                MiShareLogger.error("LyraP2pUsage", "useInfo=null, peerDeviceId=" + peerDeviceId);
            }
        });
    }
}
