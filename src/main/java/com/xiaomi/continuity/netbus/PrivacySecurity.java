/*
 * Maps a case-insensitive name to one of three int codes. Any name that is empty or unrecognised
 * maps to REPORT.
 */
package com.xiaomi.continuity.netbus;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PrivacySecurity {
    public static final int REPORT = 0;
    public static final int CLEAR = 1;
    public static final int NOT_REPORT = 2;
    private static final String STR_REPORT = "REPORT";
    private static final String STR_CLEAR = "CLEAR";
    private static final String STR_NOT_REPORT = "NOT_REPORT";

    public static int toPrivacySecurityTypes(final String destType) {
        // A null or empty string returns REPORT (0).
        if (TextUtils.isEmpty(destType)) {
            return REPORT;
        }

        // Input is upper-cased first, so "clear" gives CLEAR (1), "not_report" gives NOT_REPORT
        // (2), and "foo" falls through to REPORT.
        switch (destType.toUpperCase()) {
            case STR_CLEAR:
                return CLEAR;
            case STR_NOT_REPORT:
                return NOT_REPORT;
            default:
                return REPORT;
        }
    }
    /**
     * Source retention means this marker is dropped after compilation and serves only for checking
     * int values at the source level.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PrivacySecurityTypes {}
}
