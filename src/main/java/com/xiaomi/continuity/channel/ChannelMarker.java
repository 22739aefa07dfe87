/*
 * Empty abstract base type with no members; subclasses supply all behaviour.
 */
package com.xiaomi.continuity.channel;

public abstract class ChannelMarker {
}
