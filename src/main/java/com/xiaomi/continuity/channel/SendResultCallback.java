/*
 * Callback contract for a send: onResult receives one of the int codes below, from SEND_SUCCESS at
 * 0 to SEND_END_CANCELED at 7, along with a message, and onProgress reports an int progress value.
 */
package com.xiaomi.continuity.channel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SendResultCallback {
    int SEND_SUCCESS = 0;
    int SEND_FAILED_CHANNEL_NOT_EXIST = 1;
    int SEND_FAILED_CHANNEL_NOT_INIT = 2;
    int SEND_FAILED_CHANNEL_EXCEPTION = 3;
    int SEND_FAILED_PACKET_NOT_SUPPORT = 4;
    int SEND_FAILED_PACKET_OVER_SIZE = 5;
    int SEND_FAILED_READ_FILE_EXCEPTION = 6;
    int SEND_END_CANCELED = 7;
    /**
     * Source-only marker that limits onResult's retCode to the constants above.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SendResult {}

    void onResult(@SendResult int retCode, String message);
    void onProgress(int progress);
}
