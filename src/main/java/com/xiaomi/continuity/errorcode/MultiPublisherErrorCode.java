/*
 * Multi-publisher error codes in two ranges, stepping by 1000: SDK-side from 1,200,000 and
 * runtime-side from 3,100,000. The messages are private and read only by getErrorCodeMap, which
 * returns a new Bundle keyed by each code's decimal string.
 */
package com.xiaomi.continuity.errorcode;

import android.os.Bundle;

public class MultiPublisherErrorCode {

    /**
     * Equals CommonErrorCode.ERR_CODE_MODULE_SDK_MULTI_PUBLISHER; the SDK codes here are 1,201,000
     * and 1,202,000.
     */
    private static final int SDK_BASE = 1200000;

    public static final int ERR_CODE_BIND_SERVICE_FAILED = SDK_BASE + 1000;
    private static final String ERR_MSG_BIND_SERVICE_FAILED = "bindService failed";

    /**
     * NetworkingErrorCode has a field of the same name with 1,302,000, so callers must qualify
     * this name by its class.
     */
    public static final int ERR_CODE_SERVICE_EXCEPTION = SDK_BASE + 2000;
    private static final String ERR_MSG_SERVICE_EXCEPTION = "runtime service exception";

    /**
     * Equals CommonErrorCode.ERR_CODE_MODULE_RUNTIME_MULTI_PUBLISHER; e.g. DUP_OPERATION is
     * 3,100,000 + 10,000 = 3,110,000.
     */
    private static final int RUNTIME_BASE = 3100000;
    public static final int ERR_CODE_INVOKE_AUTH_FAILED = RUNTIME_BASE + 1000;
    private static final String ERR_MSG_INVOKE_AUTH_FAILED = "No permission to call this method";

    public static final int ERR_CODE_SUBSCRIBE_DUP = RUNTIME_BASE + 2000;
    private static final String ERR_MSG_SUBSCRIBE_DUP = "Subscribe duplicate registration";

    public static final int ERR_CODE_REMOVE_SUBSCRIBE_FAILE = RUNTIME_BASE + 3000;
    private static final String ERR_MSG_REMOVE_SUBSCRIBE_FAILE = "Please subscribe before you can unsubscribe";

    public static final int ERR_CODE_CONTENT_EXCEED_LIMIT = RUNTIME_BASE + 4000;
    private static final String ERR_MSG_CONTENT_EXCEED_LIMIT = "Publish messages that exceed the stated limit";

    public static final int ERR_CODE_GET_FITABLE_MTU_ERROR = RUNTIME_BASE + 5000;
    private static final String ERR_MSG_GET_FITABLE_MTU_ERROR = "Get fitable mtu error";

    public static final int ERR_CODE_HANDLE_SHARE_MEMORY = RUNTIME_BASE + 6000;
    private static final String ERR_MSG_HANDLE_SHARE_MEMORY = "handle share memory error";

    public static final int ERR_CODE_BIG_DATA_LENGTH_ZERO = RUNTIME_BASE + 7000;
    private static final String ERR_MSG_BIG_DATA_LENGTH_ZERO = "error: big data length is 0";

    public static final int ERR_CODE_LYRA_RUNTIME_NOT_SUPPORT = RUNTIME_BASE + 8000;
    private static final String ERR_MSG_LYRA_RUNTIME_NOT_SUPPORT = "local lyra runtime not support publish big data prop";

    /**
     * INVALID_OPERATION (3,109,000) is put after DUP_OPERATION (3,110,000) in the map, which has
     * no effect because the keys differ.
     */
    public static final int ERR_CODE_INVALID_OPERATION = RUNTIME_BASE + 9000;
    private static final String ERR_MSG_INVALID_OPERATION = "invalid operation";

    public static final int ERR_CODE_DUP_OPERATION = RUNTIME_BASE + 10000;
    private static final String ERR_MSG_DUP_OPERATION = "duplicate operation";

    /**
     * Covers all twelve codes, two SDK-side and ten runtime-side; each call builds a new Bundle,
     * so changing one does not affect other callers.
     */
    public static Bundle getErrorCodeMap() {
        Bundle bundle = new Bundle();

        bundle.putString(Integer.toString(ERR_CODE_BIND_SERVICE_FAILED), ERR_MSG_BIND_SERVICE_FAILED);
        bundle.putString(Integer.toString(ERR_CODE_SERVICE_EXCEPTION), ERR_MSG_SERVICE_EXCEPTION);
        bundle.putString(Integer.toString(ERR_CODE_INVOKE_AUTH_FAILED), ERR_MSG_INVOKE_AUTH_FAILED);
        bundle.putString(Integer.toString(ERR_CODE_SUBSCRIBE_DUP), ERR_MSG_SUBSCRIBE_DUP);
        bundle.putString(Integer.toString(ERR_CODE_REMOVE_SUBSCRIBE_FAILE), ERR_MSG_REMOVE_SUBSCRIBE_FAILE);
        bundle.putString(Integer.toString(ERR_CODE_CONTENT_EXCEED_LIMIT), ERR_MSG_CONTENT_EXCEED_LIMIT);
        bundle.putString(Integer.toString(ERR_CODE_GET_FITABLE_MTU_ERROR), ERR_MSG_GET_FITABLE_MTU_ERROR);
        bundle.putString(Integer.toString(ERR_CODE_HANDLE_SHARE_MEMORY), ERR_MSG_HANDLE_SHARE_MEMORY);
        bundle.putString(Integer.toString(ERR_CODE_BIG_DATA_LENGTH_ZERO), ERR_MSG_BIG_DATA_LENGTH_ZERO);
        bundle.putString(Integer.toString(ERR_CODE_LYRA_RUNTIME_NOT_SUPPORT), ERR_MSG_LYRA_RUNTIME_NOT_SUPPORT);
        bundle.putString(Integer.toString(ERR_CODE_DUP_OPERATION), ERR_MSG_DUP_OPERATION);
        bundle.putString(Integer.toString(ERR_CODE_INVALID_OPERATION), ERR_MSG_INVALID_OPERATION);

        return bundle;
    }

}
