/*
 * Declares an empty abstract class; it has no members at all.
 */
package com.xiaomi.continuity.netbus;

public abstract class NetbusTypeZulu {
}
