/*
 * Result codes returned by SdkCommonReporter's track methods, each paired with a log text.
 */
package com.xiaomi.continuity.report;

public enum ErrorCodeEnum {
    NORMAL("normal", 0),
    EVENT_NAME_ERROR("event name error", 1),
    MAP_ERROR("map error", 2),
    REPORTER_INIT_ERROR("report init error", 3),
    DURATION_REPORT_KEY_INIT_ERROR("duration report key error", 4);
    private String errorLog;

    private int errorCode;

    public String getErrorLog() {
        return errorLog;
    }

    /**
     * Indexes values() directly, which relies on each code equalling its constant's declaration
     * position (0 to 4). An out-of-range code such as 7 or -1 returns null.
     */
    public static String getErrorLog(int errorCode) {
        if (errorCode >= NORMAL.errorCode && errorCode <= DURATION_REPORT_KEY_INIT_ERROR.errorCode) {
            return ErrorCodeEnum.values()[errorCode].getErrorLog();
        }
        return null;
    }
    ErrorCodeEnum(String errorLog, int errorCode) {
        this.errorLog = errorLog;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
