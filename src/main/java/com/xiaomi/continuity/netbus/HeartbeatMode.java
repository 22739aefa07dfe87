package com.xiaomi.continuity.netbus;

/**
 * Heartbeat mode of a connection for NetBusManager.setHeartbeatMode. Only the int type travels to
 * the service; its meaning is the service's.
 */
public final class HeartbeatMode implements Type {
    private final int mType;

    public HeartbeatMode(int type) {
        mType = type;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeartbeatMode && ((HeartbeatMode) o).mType == mType;
    }

    @Override
    public int hashCode() {
        return mType;
    }

    @Override
    public String toString() {
        return "HeartbeatMode{type=" + mType + '}';
    }
}
