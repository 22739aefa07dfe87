/*
 * Status and flag values for the SDK. Values repeat across groups: -4 is both ERROR_CONDITION and
 * CONNECT_MIRACAST_NO_DEVICE, and -3 both ERROR_REMOTE_EXCEPTION and CONNECT_MIRACAST_ERROR, so a
 * code's meaning depends on which call returned it.
 */
package com.drariro.sdk;

public class Constants {

    public static final int OK = 0;
    public static final int ERROR_BIND_SERVICE = -1;
    public static final int ERROR_NULL_SERVICE = -2;
    public static final int ERROR_REMOTE_EXCEPTION = -3;

    public static final int ERROR_CONDITION = -4;
    public static final int ERROR_CTA = -5;
    public static final int CONNECT_MIRACAST_NO_DEVICE = -4;
    public static final int CONNECT_MIRACAST_ERROR = -3;
    public static final int CONNECT_AIRKAN_VERIFY = -2;
    /**
     * 用户取消投屏
     */
    public static final int CONNECT_USER_CANCEL = -1;

    public static final int CONNECT_MIPLAY_ERROR = -5;
    public static final int CONNECT_LELINK_ERROR = -6;
    public static final int CONNECT_AIRKAN_ERROR = -7;

    /**
     * Bit flags combine with OR: mirror is 1, media is 2, and FLAG_ALL is 3.
     */
    public static final int FLAG_MIRROR = 1;
    public static final int FLAG_MEDIA = 1 << 1;
    public static final int FLAG_ALL = FLAG_MIRROR | FLAG_MEDIA;
    public static final int DRARIRO_VERSION_SUPPORT_CLIENT_V2 = 12040301;

    /**
     * DrariRo apk package name
     */
    public static final String DRARIRO_PACKAGE = "com.drariro.service";

}
