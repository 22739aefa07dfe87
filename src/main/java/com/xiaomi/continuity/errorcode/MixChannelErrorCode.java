/*
 * Mix-channel error codes, numbered one apart from 1,601,000, with messages that are private.
 * Within this class only getErrorCodeMap reads those messages; it returns a new Bundle mapping
 * each code's decimal string to its text.
 */
package com.xiaomi.continuity.errorcode;

import android.os.Bundle;

public class MixChannelErrorCode {

    /**
     * 1,600,000 equals CommonErrorCode.ERR_CODE_MODULE_SDK_MIX_CHANNEL, and this module's codes
     * start 1000 above it.
     */
    private static final int SDK_BASE = 1600000;
    private static final int SDK_MODULE_ERR =  SDK_BASE + 1000;


    /**
     * Success is 0 and has no message entry.
     */
    public static final int ERR_CODE_SUCCESS = 0;

    public static final int ERR_CODE_MIX_COMMON = SDK_MODULE_ERR;
    private static final String ERR_MSG_MIX_COMMON = "Mix Channel common error";

    /**
     * Codes rise by one from SDK_MODULE_ERR, e.g. INTERNAL_FAIL = 1,601,001 and PROTOCOL_OVERFLOW
     * = 1,601,000 + 12 = 1,601,012, so the next free code is +13.
     */
    public static final int ERR_CODE_MIX_INTERNAL_FAIL = SDK_MODULE_ERR + 1;
    private static final String ERR_MSG_MIX_INTERNAL_FAIL = "internal error";

    public static final int ERR_CODE_MIX_INVALID_ID = SDK_MODULE_ERR + 2;
    private static final String ERR_MSG_MIX_INVALID_ID = "Invalide mix-Channel id";

    public static final int ERR_CODE_MIX_CHANNEL_NOT_EXIST = SDK_MODULE_ERR + 3;
    private static final String ERR_MSG_MIX_CHANNEL_NOT_EXIST = "mix-Channel not exists";

    public static final int ERR_CODE_NO_ACTIVE_CHANNEL = SDK_MODULE_ERR + 4;
    private static final String ERR_MSG_NO_ACTIVE_CHANNEL = "non active channel";

    public static final int ERR_CODE_NO_SUBCHANNELL = SDK_MODULE_ERR + 5;
    private static final String ERR_MSG_NO_SUBCHANNEL = "sub channel not exist";

    public static final int ERR_CODE_INVALID_PARAM = SDK_MODULE_ERR + 6;
    private static final String ERR_MSG_INVALID_PARAM = "invalid parameter";

    public static final int ERR_CODE_DUPLICATE_MEDIUM = SDK_MODULE_ERR + 7;
    private static final String ERR_MSG_DUPLICATE_MEDIUM = "duplicate medium type";

    public static final int ERR_CODE_MIX_CHANNEL_RELEASED = SDK_MODULE_ERR + 8;
    private static final String ERR_MSG_MIX_CHANNEL_RELEASED = "channel released";

    public static final int ERR_CODE_MIX_CHANNEL_UN_IMP = SDK_MODULE_ERR + 9;
    private static final String ERR_MSG_MIX_CHANNEL_UN_IMP = "method unimplemented";

    public static final int ERR_CODE_MIX_PROTOCOL_ERROR = SDK_MODULE_ERR + 10;
    private static final String ERR_MSG_MIX_PROTOCOL_ERROR = "protocol error";

    public static final int ERR_CODE_MIX_PROTOCOL_INV_LEN = SDK_MODULE_ERR + 11;
    private static final String ERR_MSG_MIX_PROTOCOL_INV_LEN = "protocl len mismatch";

    public static final int ERR_CODE_MIX_PROTOCOL_OVERFLOW = SDK_MODULE_ERR + 12;
    private static final String ERR_MSG_MIX_PROTOCOL_OVERFLOW = "protocol overflow";



    /**
     * Puts all thirteen nonzero codes, e.g. key "1601002" for the invalid-id message, and leaves
     * ERR_CODE_SUCCESS out. A code added above without its own put has no message here.
     */
    public static Bundle getErrorCodeMap() {
        Bundle bundle = new Bundle();

        bundle.putString(Integer.toString(ERR_CODE_MIX_COMMON), ERR_MSG_MIX_COMMON);
        bundle.putString(Integer.toString(ERR_CODE_MIX_INTERNAL_FAIL), ERR_MSG_MIX_INTERNAL_FAIL);
        bundle.putString(Integer.toString(ERR_CODE_MIX_INVALID_ID), ERR_MSG_MIX_INVALID_ID);
        bundle.putString(Integer.toString(ERR_CODE_MIX_CHANNEL_NOT_EXIST), ERR_MSG_MIX_CHANNEL_NOT_EXIST);
        bundle.putString(Integer.toString(ERR_CODE_NO_ACTIVE_CHANNEL), ERR_MSG_NO_ACTIVE_CHANNEL);
        bundle.putString(Integer.toString(ERR_CODE_NO_SUBCHANNELL), ERR_MSG_NO_SUBCHANNEL);
        bundle.putString(Integer.toString(ERR_CODE_INVALID_PARAM), ERR_MSG_INVALID_PARAM);
        bundle.putString(Integer.toString(ERR_CODE_DUPLICATE_MEDIUM), ERR_MSG_DUPLICATE_MEDIUM);
        bundle.putString(Integer.toString(ERR_CODE_MIX_CHANNEL_RELEASED), ERR_MSG_MIX_CHANNEL_RELEASED);
        bundle.putString(Integer.toString(ERR_CODE_MIX_CHANNEL_UN_IMP), ERR_MSG_MIX_CHANNEL_UN_IMP);
        bundle.putString(Integer.toString(ERR_CODE_MIX_PROTOCOL_ERROR), ERR_MSG_MIX_PROTOCOL_ERROR);
        bundle.putString(Integer.toString(ERR_CODE_MIX_PROTOCOL_INV_LEN), ERR_MSG_MIX_PROTOCOL_INV_LEN);
        bundle.putString(Integer.toString(ERR_CODE_MIX_PROTOCOL_OVERFLOW), ERR_MSG_MIX_PROTOCOL_OVERFLOW);
        return bundle;
    }

}
