/*
 * Base type of the per-peer and app-wide P2P usage counters, carrying their shared result
 * callback.
 */
package com.miui.mishare.connectivity;

public abstract class P2pUsage {

    public interface UsageCallback {
        void onInUse(boolean exclusive, String usedBy);
    }
}
