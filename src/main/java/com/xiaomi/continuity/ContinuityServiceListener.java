/*
 * Callbacks that ContinuityServiceManager calls on each registered listener when its remote
 * service connects, disconnects, or its binder dies. Each callback defaults to a no-op.
 */
package com.xiaomi.continuity;

public interface ContinuityServiceListener {
    default void onConnected(ContinuityServiceManager serviceManager) {
        // doNothing
    }

    default void onDisconnected(ContinuityServiceManager serviceManager) {
        // doNothing
    }

    default void onBinderDied() {

    }
}
