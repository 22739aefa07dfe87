package com.xiaomi.continuity.netbus;

import java.util.Objects;

/**
 * Type interface
 *
 */
public interface Type {

    /**
     * Get type
     *
     * @return Type
     */
    default int getType() {
        // Implementations that do not override this all report 0, and getType() then returns the
        // first of them.
        return 0;
    }

    /**
     * Get type by type value
     *
     * @param types Type collection
     * @param type Type value
     * @param <T> Type
     * @return Type instance
     */
    static <T extends Type> T getType(T[] types, int type) {
        // A null array throws NullPointerException.
        Objects.requireNonNull(types);
        for (T t : types) {
            // This is a linear scan that returns the first match, so a duplicated type value
            // always resolves to the earliest constant.
            if (t.getType() == type) {
                return t;
            }
        }
        throw new IllegalArgumentException("invalid type");
    }
}
