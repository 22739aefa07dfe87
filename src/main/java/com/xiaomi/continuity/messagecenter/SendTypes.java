package com.xiaomi.continuity.messagecenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Send Types.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SendTypes {
    /**
     * send none.
     */
    int SEND_NONE_TYPE = 0;
    /**
     * send by ble.
     */
    int SEND_BLE_TYPE = 1 << 1;
    /**
     * send by wlan.
     */
    int SEND_WLAN_TYPE = 1 << 7;
    /**
     * send by remote wlan.
     */
    int SEND_REWLAN_TYPE = 1 << 16;
    /**
     * send by remote.
     */
    int SEND_REMOTE_TYPE = 1 << 18;
}
