/*
 * Callback told of a lock grant, with uri, tag, holder identifier and holder tag.
 */
package com.drariro.kit.lock;

/**
 * 监听lock status变化的listener
 */
public interface LockStatusListener {
    void onLockGranted(String uri, String tag, String identifier, String holderTag);
}
