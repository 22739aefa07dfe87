/*
 * Five int codes for kinds of channel information, 0 being unknown, under an annotation whose
 * SOURCE retention drops it after compilation.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChannelInfoKeyType {
    int CHANNEL_INFO_UNKNOWN = 0;
    int CHANNEL_INFO_CONNECTION_MEDIUM_TYPE = 1;
    int CHANNEL_INFO_P2P_CONFIG = 2;
    int CHANNEL_INFO_FREQUENCY_CHANNEL = 3;
    int CHANNEL_INFO_WLAN_CONFIG = 4;
}
