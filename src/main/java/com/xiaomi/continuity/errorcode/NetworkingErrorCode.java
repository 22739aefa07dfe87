/*
 * Networking SDK error codes from 1,301,000 to 1,304,000 in steps of 1000, with private messages
 * that getErrorCodeMap puts into a new Bundle keyed by each code's decimal string.
 */
package com.xiaomi.continuity.errorcode;

import android.os.Bundle;

public class NetworkingErrorCode {
    /**
     * Equals CommonErrorCode.ERR_CODE_MODULE_SDK_NETWORKING; e.g. NOT_SUPPORT = 1,300,000 + 4000 =
     * 1,304,000.
     */
    private static final int SDK_BASE = 1300000;

    public static final int ERR_CODE_LISTENER_EXIST = SDK_BASE + 1000;
    private static final String ERR_MSG_LISTENER_EXIST = "networking listener has been added";

    public static final int ERR_CODE_SERVICE_EXCEPTION = SDK_BASE + 2000;
    private static final String ERR_MSG_SERVICE_EXCEPTION = "networking service exception";

    public static final int ERR_CODE_EXECUTOR_EXCEPTION = SDK_BASE + 3000;
    private static final String ERR_MSG_EXECUTOR_EXCEPTION = "networking executor exception";

    public static final int ERR_CODE_NOT_SUPPORT = SDK_BASE + 4000;
    private static final String ERR_MSG_NOT_SUPPORT = "networking not support";

    private static final int RUNTIME_BASE = 3200000;

    /**
     * All four codes get an entry; a code added above needs its own put to have a message.
     */
    public static Bundle getErrorCodeMap() {
        Bundle bundle = new Bundle();

        bundle.putString(Integer.toString(ERR_CODE_LISTENER_EXIST), ERR_MSG_LISTENER_EXIST);
        bundle.putString(Integer.toString(ERR_CODE_SERVICE_EXCEPTION), ERR_MSG_SERVICE_EXCEPTION);
        bundle.putString(Integer.toString(ERR_CODE_EXECUTOR_EXCEPTION), ERR_MSG_EXECUTOR_EXCEPTION);
        bundle.putString(Integer.toString(ERR_CODE_NOT_SUPPORT), ERR_MSG_NOT_SUPPORT);

        return bundle;
    }
}
