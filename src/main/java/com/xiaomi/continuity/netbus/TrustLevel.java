package com.xiaomi.continuity.netbus;

/**
 * Trust level enum
 *
 */
public enum TrustLevel implements Type {
    /**
     * Unknown
     */
    UNKNOWN(0x00),

    /**
     * Same account
     */
    SAME_ACCOUNT(0x10),

    /**
     * Trust the entire group
     */
    TRUST_GROUP(0x20),

    /**
     * every one trust
     */
    EVERY_ONE(0x30),

    /**
     * Raw
     */
    RAW(0x40);

    private final int mType;

    /**
     * Return enum by type value
     *
     * @param type Type value
     * @return Enum
     */
    public static TrustLevel valueOf(int type) {
        // This matches on the hex type value, not the ordinal. A value with no constant, for
        // example 0x50, throws IllegalArgumentException.
        return Type.getType(values(), type);
    }

    TrustLevel(int type) {
        mType = type;
    }

    /**
     * Get type
     *
     * @return Type
     */
    @Override
    public int getType() {
        return mType;
    }

}
