/*
 * Lock decision callback; only onDecision must be implemented, because onStatus defaults to doing
 * nothing.
 */
package com.xiaomi.resource.lock.common;

public interface CallListener {

    void onDecision(String bizId, String winnerBizId, String remoteDeviceId, String resourceType);

    default void onStatus(String bizId, String resourceType) {
    }
}
