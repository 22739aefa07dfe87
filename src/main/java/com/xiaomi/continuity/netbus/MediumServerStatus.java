/*
 * Server status codes whose integer value is the declaration ordinal, so inserting or reordering
 * constants changes every code.
 */
package com.xiaomi.continuity.netbus;

public enum MediumServerStatus implements Type {
    ServerStatusUnknown,
    ServerStatusStarted,
    ServerStatusSysConfigTurnedOff,
    ServerStatusLinkResourceOccupied,
    ServerStatusNoMediumAbility;

    @Override // com.xiaomi.continuity.netbus.Type
    public int getType() {
        return ordinal();
    }

    public static MediumServerStatus valueOf(int value) {
        return Type.getType(values(), value);
    }
}
