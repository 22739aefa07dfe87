/*
 * Callback that receives a payload's raw bytes along with the id of the connection they came on.
 */
package com.xiaomi.continuity.netbus;

public interface PayloadListener extends IExecutor {
    void onReceivePayload(String connectionId, byte[] bytes);
}
