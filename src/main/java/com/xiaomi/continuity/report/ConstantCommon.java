/*
 * Shared constants for the reporting code: the log tag prefix, the channel name handed to
 * Reporter, event and field key strings, the Bundle keys that SdkCommonReporter packs into its
 * work messages, and the three Message.what codes its handler switches on.
 */
package com.xiaomi.continuity.report;

public class ConstantCommon {
    public static final boolean DEBUG = false;

    public static final String TAG = "lyra-report-sdk-";
    public static final String CHANNEL_LYRA = "xiaomiLyraReport";
    public static final String K_APP_NAME = "appName";
    public static final String K_IS_DAUEVENTS = "isDauEvents";
    public static final String K_MEDIUM_TYPE = "mediumType";
    public static final String K_SERVICE_NAME = "serviceName";
    public static final String K_SDK_VERSION = "lyraSdkVer";
    public static final String EVENT_NAME = "eventName";
    public static final String EVENT_NAME_BT = "lyraBTConnectInfo";
    public static final String EVENT_NAME_WIFI = "lyraWifiConnectInfo";
    public static final String EVENT_NAME_MIX_CHANNEL = "lyraMixChannelInfo";
    public static final String EVENT_NAME_NET_BUS = "lyraNetBusInfo";


    /**
     * Bundle keys under which the stored info and its lookup key travel inside work messages.
     */
    public static final String STORE_INFO = "store_info";
    public static final String DURATION_REPORT_KEY = "duration_report_key";

    /**
     * These what codes must stay distinct, since the handler's switch picks its branch by them.
     */
    public static final int MSG_HANDLE_STORE = 0;
    public static final int MSG_HANDLE_TRACK = 1;
    public static final int MSG_HANDLE_TIMER = 2;
}
