/*
 * Lists device kinds as an enum whose int code is the constant's ordinal, so NONE is 0 and WATCH
 * is 19. Inserting or reordering constants shifts every later code.
 */
package com.xiaomi.continuity.netbus;

public enum DeviceType implements Type {
    NONE,
    PHONE,
    PAD,
    TV,
    PC,
    SOUND,
    VELA_WEAR,
    VELA_SOUND,
    MI_AUTOMOTIVE,
    ROUTER,
    CAMERA,

    IPHONE,
    IPAD,
    IMAC,
    MACBOOK,
    MAC_STUDIO,
    MAC_MINI,
    MAC_PRO,
    GLASSES,
    WATCH;

    public static DeviceType valueOf(int type) {
        return Type.getType(values(), type);
    }

    /**
     * Unknown names give NONE. A null name is not caught, because Enum.valueOf throws
     * NullPointerException for it.
     */
    public static DeviceType parse(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        return NONE;
    }

    @Override
    public int getType() {
        return ordinal();
    }
}
