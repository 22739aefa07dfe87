/*
 * Unchecked exception for a failed synchronous send, thrown for example by NChannel.syncSend when
 * no reply packet arrives.
 */
package com.xiaomi.continuity.channel;

public class SyncSendException extends RuntimeException {
    public SyncSendException(String message) {
        super(message);
    }

    public SyncSendException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyncSendException(Throwable cause) {
        super(cause);
    }
}
