package com.xiaomi.continuity.netbus;

/**
 * Callback receiving the result of an asynchronous operation.
 * @param <T> result data type
 */
public interface AsyncResultCallback<T> {
    /**
     * Calling upon success if asynchronous operation execution success
     * @param data result data if asynchronous operation execution success
     */
    void onSuccess(T data);

    /**
     * Calling upon error if asynchronous operation execution fails
     * @param errorCode error code if asynchronous operation execution fails
     * @param message error message if asynchronous operation execution fails
     */
    void onError(int errorCode, String message);
}
