/*
 * Callback for lock events: only grant and revoke must be implemented, while the defaults ignore
 * pre-revoke and denial and accept every unlock request.
 */
package com.drariro.kit.lock;

public interface DrariRoLockCallback {
    /**
     * 持有了锁
     */
    void onLockGranted(String uri, String tag);

    void onLockRevoked(String uri, String tag);

    default void onBeforeLockRevoke(String uri, String tag) {
    }

    default boolean onAcceptUnlock(String uri, String tag, String currentTag) {
        return true;
    }

    default void onRequestLockDenied(String uri, String tag) {

    }
}
