/*
 * Settles conflicts over the p2p channel. canPreempt decides whether a new request may take the
 * channel from its current holder, and needYield whether the holder must give it up. Both use the
 * request's own rule lists, and the bizId's entry in the rules map loaded from RulesManager also
 * applies. For every other resource type, both methods return true without checking any rule.
 */
package app.resource;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.resource.lock.common.ConflictRulesUtils;
import com.xiaomi.resource.lock.common.ResourceLockLog;
import com.xiaomi.resource.lock.common.ResourceRules;
import com.xiaomi.resource.lock.common.RulesManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceConflictManager {
    /**
     * Static, so each new instance replaces the map for all instances. It is keyed by bizId and
     * holds ResourceRules values.
     */
    private static Map profiles = new ConcurrentHashMap<>();
    public ResourceConflictManager(Context context) {
        profiles = RulesManager.getInstance().getResourceRulesMap(context);
    }

    /**
     * grab_all acts as a protect list: a holder named in it cannot be taken. grab_none acts as an
     * allow list: when it exists, only holders named in it can be taken. For example, grab_none of
     * [a] with holder b returns false, and with neither list present the result is true.
     */
    public boolean canPreempt(String currentResourceType, String ownerBizId, ResourceRequest newRequest) {
        if (TextUtils.equals(currentResourceType, "res:channel_p2p")) {
            Map privateRules = newRequest.getGrabRules();
            List grabAllList = privateRules == null ? null : (List) privateRules.get("grab_all");
            List grabNoneList = privateRules == null ? null : (List) privateRules.get("grab_none");
            ResourceRules mergeRules = (ResourceRules) profiles.get(newRequest.getBizId());
            // The biz-level lists come into play only when the new request's bizId has an entry in
            // the rules map.
            if (mergeRules != null) {
                grabAllList = ConflictRulesUtils.orDefault(grabAllList, mergeRules.getGrabAllList());
                grabNoneList = ConflictRulesUtils.orDefault(grabNoneList, mergeRules.getGrabNoneList());
            }
            if (grabAllList != null && grabAllList.contains(ownerBizId)) {
                ResourceLockLog.logDebug("ResourceConflictManager", "canPreempt: grab_all mode, current holder: " + ownerBizId + " is in white list, can not be preempted");
                return false;
            }
            if (grabNoneList != null && !grabNoneList.contains(ownerBizId)) {
                ResourceLockLog.logDebug("ResourceConflictManager", "canPreempt: grab_none mode, current holder: " + ownerBizId + " is not in white list, can not be preempted");
                return false;
            }
            ResourceLockLog.logDebug("ResourceConflictManager", "canPreempt: current holder: " + ownerBizId + " can be preempted by " + newRequest.getBizId());
        } else {
            ResourceLockLog.logDebug("ResourceConflictManager", "canPreempt: resourceType: " + currentResourceType + " can be preempted");
        }
        return true;
    }

    /**
     * Same shape as canPreempt, using the yield_all and yield_none lists. With yield_all of [x]
     * and holder x the result is false; with yield_none of [x] and holder y it is also false.
     */
    public boolean needYield(String currentResourceType, String ownerBizId, ResourceRequest newRequest) {
        String bizId = newRequest.getBizId();
        if (TextUtils.equals(currentResourceType, "res:channel_p2p")) {
            Map privateRules = newRequest.getYieldRules();
            List yieldAllList = privateRules == null ? null : (List) privateRules.get("yield_all");
            List yieldNoneList = privateRules == null ? null : (List) privateRules.get("yield_none");
            ResourceRules mergeRules = (ResourceRules) profiles.get(bizId);
            if (mergeRules != null) {
                yieldAllList = ConflictRulesUtils.orDefault(yieldAllList, mergeRules.getYieldAllList());
                yieldNoneList = ConflictRulesUtils.orDefault(yieldNoneList, mergeRules.getYieldNoneList());
            }
            if (yieldAllList != null && yieldAllList.contains(ownerBizId)) {
                ResourceLockLog.logDebug("ResourceConflictManager", " needYield: yield_all mode, preempt BizId: " + ownerBizId + " is in white list, can not yield");
                return false;
            }
            if (yieldNoneList != null && !yieldNoneList.contains(ownerBizId)) {
                ResourceLockLog.logDebug("ResourceConflictManager", "needYield: yield_none mode, preempt BizId: " + ownerBizId + " is not in white list, can not yield");
                return false;
            }
            ResourceLockLog.logDebug("ResourceConflictManager", "needYield: ownerBizId: " + bizId + " need yield to " + newRequest.getBizId());
        } else {
            ResourceLockLog.logDebug("ResourceConflictManager", "needYield: resourceType is " + currentResourceType + ", need yield");
        }
        return true;
    }
}
