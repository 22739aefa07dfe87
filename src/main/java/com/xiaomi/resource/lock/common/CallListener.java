package com.xiaomi.resource.lock.common;

public interface CallListener {

    void onDecision(String result, String bizId, String curBizId, String remoteDeviceId);

    /**
     * Default does nothing, so implementers only need onDecision.
     */
    default void onStatus(String bizId, String status) {
    }
}
