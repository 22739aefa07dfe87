/*
 * Groups string key names for a channel's result, message, medium type and p2p info; uses of this
 * annotation are dropped at compile time.
 */
package com.xiaomi.continuity.channel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChannelInfoExt {

    String CHANNEL_KEY_RESULT = "result";
    String CHANNEL_KEY_MSG = "msg";
    String CHANNEL_KEY_MEDIUM_TYPE = "mediumType";
    String CHANNEL_KEY_P2P_INFO = "p2pInfo";

}
