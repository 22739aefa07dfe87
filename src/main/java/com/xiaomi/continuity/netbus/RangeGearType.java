/*
 * Turns a case-insensitive distance name into an int gear from NONE (0) to FAR (4). An empty or
 * unknown name gives NONE.
 */
package com.xiaomi.continuity.netbus;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RangeGearType {
    public static final int NONE = 0;
    public static final int VERY_CLOSE = 1;
    public static final int NEAR = 2;
    public static final int MODERATE = 3;
    public static final int FAR = 4;
    private static final String STR_VERY_CLOSE = "VERY_CLOSE";
    private static final String STR_NEAR = "NEAR";
    private static final String STR_MODERATE = "MODERATE";
    private static final String STR_FAR = "FAR";

    public static int toRangeGearTypes(final String destType) {
        // A null or empty string returns NONE, the same as an unmatched name.
        if (TextUtils.isEmpty(destType)) {
            return NONE;
        }

        // The input is upper-cased before matching, so "near" gives NEAR (2) and "Far" gives FAR
        // (4). Anything else, such as "close", returns NONE.
        switch (destType.toUpperCase()) {
            case STR_VERY_CLOSE:
                return VERY_CLOSE;
            case STR_NEAR:
                return NEAR;
            case STR_MODERATE:
                return MODERATE;
            case STR_FAR:
                return FAR;
            default:
                return NONE;
        }
    }
    /**
     * Source-retention marker for the int gear values; it is gone after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RangeGearTypes {}
}
