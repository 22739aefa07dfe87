/*
 * Single-method callback interface, so a lambda can implement binderDied.
 */
package com.xiaomi.continuity.netbus;

@FunctionalInterface
public interface DeathRecipient {

    void binderDied();
}
