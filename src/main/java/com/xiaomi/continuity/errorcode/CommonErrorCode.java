/*
 * Lays out the shared error code space, where each module gets its own range above a common base
 * of 1,000,000, and defines the common errors with their messages. getErrorCodeMap turns the
 * common codes into a new Bundle keyed by each code's decimal string, so a caller holding a number
 * can look up its text. The other classes in this package start their ranges at the module bases
 * set here.
 */
package com.xiaomi.continuity.errorcode;

import android.os.Bundle;

public class CommonErrorCode {
    /**
     * Common codes are offsets from this base; for example, PKG_ERROR is 1,000,000 + 30,000 =
     * 1,030,000.
     */
    private static final int BASE = 1000000;
    public static final int ERR_CODE_COMMON_ERROR = BASE + 0;
    public static final String ERR_MSG_COMMON_ERROR = "common failed";
    public static final int ERR_CODE_PKG_ERROR = BASE + 30000;
    public static final String ERR_MSG_PKG_ERROR = "pkg is null";

    public static final int ERR_CODE_APPINFO_ERROR = BASE + 10004;
    public static final String ERR_MSG_APPINFO_ERROR = "appInfo is null";

    public static final int ERR_CODE_RUNTIME_TIMEOUT = BASE + 10001;
    public static final String ERR_MSG_RUNTIME_TIMEOUT = "runtime timeout";

    public static final int ERR_CODE_RUNTIME_NOT_FOUND = BASE + 10002;
    public static final String ERR_MSG_RUNTIME_NOT_FOUND = "runtime not found";

    public static final int ERR_CODE_RUNTIME_EXCEPTION = BASE + 10003;
    public static final String ERR_MSG_RUNTIME_EXCEPTION = "runtime exception";

    public static final int ERR_CODE_TRUST_LEVEL_TOO_LOW = BASE + 31000;
    public static final String ERR_MSG_TRUST_LEVEL_TOO_LOW = "trust level is too low";

    /**
     * 1,000,000 + 400,000 + 1 = 1,400,001, the first code above ERR_CODE_MODULE_SDK_L1.
     */
    public static final int ERR_CODE_SDK_L1_NOT_SUPPORT = BASE + 400000 + 1;
    public static final String ERR_MSG_SDK_L1_NOT_SUPPORT = "api not support";

    /**
     * 1000 matches the step between codes in MultiPublisherErrorCode and NetworkingErrorCode.
     */
    public static final int ERR_CODE_INCREMENT = 1000;
    public static final int ERR_CODE_MODULE_COMMON = BASE + 0;
    public static final int ERR_CODE_MODULE_NATIVE = 10000;
    /**
     * Module bases add multiples of 100,000 to BASE and are not listed in numeric order;
     * SDK_MULTI_PUBLISHER 1,200,000, SDK_NETWORKING 1,300,000, SDK_MIX_CHANNEL 1,600,000,
     * RUNTIME_MULTI_PUBLISHER 3,100,000, RUNTIME_NETWORKING 3,200,000 and RUNTIME_NETBUS 3,400,000
     * equal the bases in the matching error code classes.
     */
    public static final int ERR_CODE_MODULE_SDK_TRANS = BASE + 100000;
    public static final int ERR_CODE_MODULE_SDK_MULTI_PUBLISHER = BASE + 200000;
    public static final int ERR_CODE_MODULE_SDK_MIX_CHANNEL = BASE + 600000;
    public static final int ERR_CODE_MODULE_SDK_BOND = BASE + 500000;
    public static final int ERR_CODE_MODULE_SDK_NETWORKING = BASE + 300000;
    public static final int ERR_CODE_MODULE_SDK_L1 = BASE + 400000;
    public static final int ERR_CODE_MODULE_RUNTIME_TRANS = BASE + 2000000;
    public static final int ERR_CODE_MODULE_RUNTIME_MULTI_PUBLISHER = BASE + 2100000;
    public static final int ERR_CODE_MODULE_RUNTIME_NETWORKING = BASE + 2200000;
    public static final int ERR_CODE_MODULE_RUNTIME_DEVICE = BASE + 2300000;
    public static final int ERR_CODE_MODULE_RUNTIME_NETBUS = BASE + 2400000;
    public static final int ERR_CODE_MODULE_RUNTIME_NFC = BASE + 2500000;
    public static final int ERR_CODE_MODULE_RES_MANAGER = BASE + 2700000;
    /**
     * Zero lies below every range above, so it cannot clash with an error code.
     */
    public static final int ERR_SUCCESS = 0;

    /**
     * Each call builds a new Bundle with only the eight common codes that have messages, such as
     * "1030000" mapped to the package message; module bases and ERR_SUCCESS get no entry, so
     * Bundle.getString returns null for them.
     */
    public static Bundle getErrorCodeMap() {
        Bundle bundle = new Bundle();

        // All eight keys differ, so the order of these puts does not matter; a repeated key would
        // overwrite the earlier message.
        bundle.putString(Integer.toString(ERR_CODE_APPINFO_ERROR), ERR_MSG_APPINFO_ERROR);
        bundle.putString(Integer.toString(ERR_CODE_COMMON_ERROR), ERR_MSG_COMMON_ERROR);
        bundle.putString(Integer.toString(ERR_CODE_RUNTIME_TIMEOUT), ERR_MSG_RUNTIME_TIMEOUT);
        bundle.putString(Integer.toString(ERR_CODE_RUNTIME_NOT_FOUND), ERR_MSG_RUNTIME_NOT_FOUND);
        bundle.putString(Integer.toString(ERR_CODE_RUNTIME_EXCEPTION), ERR_MSG_RUNTIME_EXCEPTION);
        bundle.putString(Integer.toString(ERR_CODE_PKG_ERROR), ERR_MSG_PKG_ERROR);
        bundle.putString(Integer.toString(ERR_CODE_TRUST_LEVEL_TOO_LOW), ERR_MSG_TRUST_LEVEL_TOO_LOW);
        bundle.putString(Integer.toString(ERR_CODE_SDK_L1_NOT_SUPPORT), ERR_MSG_SDK_L1_NOT_SUPPORT);

        return bundle;
    }

}
