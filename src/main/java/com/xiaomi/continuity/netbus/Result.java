/*
 * Immutable outcome of an operation: an error code, optional data and an optional message. Code 0
 * means success.
 */
package com.xiaomi.continuity.netbus;

public final class Result<T> {
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    private final int mErrorCode;
    private final T mData;
    private final String mMessage;

    /**
     * Success case: the code is SUCCESS (0) and the message is null.
     */
    public Result(T data) {
        mErrorCode = SUCCESS;
        mMessage = null;
        mData = data;
    }

    /**
     * Failure case with no data; getData returns null.
     */
    public Result(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
        mData = null;
    }

    /**
     * Lets data and a message go with any code, including a failing one.
     */
    public Result(int errorCode, String message, T data) {
        mErrorCode = errorCode;
        mMessage = message;
        mData = data;
    }

    public T getData() {
        return mData;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only code 0 counts as success. FAIL (-1) and every other value report false.
     */
    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }
}
