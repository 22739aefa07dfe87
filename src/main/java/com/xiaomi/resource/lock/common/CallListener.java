package com.xiaomi.resource.lock.common;

public interface CallListener {

    void onDecision(String result, String bizId, String curBizId, String remoteDeviceId);

    /**
     * Default does nothing, so implementers only need onDecision.
     */
    default void onStatus(String bizId, String status) {
    }

    /**
     * The request of bizId gave way to winnerBizId on the resource. By default this is reported
     * as the matching decision: bizId yields and winnerBizId wins.
     */
    default void onResourcePreempted(String bizId, String winnerBizId, String remoteDeviceId, String resource) {
        onDecision(bizId, winnerBizId, remoteDeviceId, resource);
    }

    /**
     * bizId no longer holds the resource. By default this is reported as a status change of
     * bizId with the resource.
     */
    default void onResourceLost(String bizId, String resource) {
        onStatus(bizId, resource);
    }
}
