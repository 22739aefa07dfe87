/*
 * Holds one runtime-side error code, 3,400,000 + 1 = 3,400,001, and its message, which
 * getErrorCodeMap returns in a new Bundle keyed by the code's decimal string.
 */
package com.xiaomi.continuity.errorcode;

import android.os.Bundle;

public class NetBusErrorCode {
    private static final int SDK_BASE = 1400000;

    private static final int RUNTIME_BASE = 3400000;
    public static final int ERR_CODE_RUNTIME_NOT_SUPPORT = RUNTIME_BASE + 1;
    public static final String ERR_MSG_RUNTIME_NOT_SUPPORT = "runtime not support";

    public static Bundle getErrorCodeMap() {
        Bundle bundle = new Bundle();
        bundle.putString(Integer.toString(ERR_CODE_RUNTIME_NOT_SUPPORT), ERR_MSG_RUNTIME_NOT_SUPPORT);
        return bundle;
    }
}
