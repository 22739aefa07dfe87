package com.xiaomi.continuity.netbus;

import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * A class representing the status of an asynchronous operation, which can obtain the result of the asynchronous operation.
 * An AsyncResult is only allowed to have one {@link OnSuccessListener} and one {@link OnErrorListener}
 * @param <T> result data type
 */
public final class AsyncResult<T> {

    public static final int SUCCESS = 0;

    public static final int FAIL = -1;

    public static final int TIMEOUT = -2;

    private boolean mCompleted;

    private boolean mIsAwaiting;

    private boolean mSuccess;

    private T mData;

    private int mErrorCode;

    private String mMessage;

    /**
     * The default runs listeners on the completing or registering thread while that thread still
     * holds this object's lock.
     */
    private Executor mExecutor = Runnable::run;

    private OnSuccessListener<T> mSuccessListener;

    private OnErrorListener mErrorListener;

    /**
     * Waiting for asynchronous operation results
     * @return operation result
     */
    public Result<T> await() {
        return await(0L);
    }

    /**
     * Waiting for asynchronous operation results
     * @param timeout timeout (ms), must not less than 0. 0 means no timeout
     * @return operation result
     */
    public Result<T> await(long timeout) {
        // Zero means wait with no limit, as with Object.wait(0).
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be less than 0");
        }

        // Blocking the main thread is refused outright.
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.isCurrentThread()) {
            throw new RuntimeException("could not call await in main thread");
        }

        synchronized (this) {
            try {
                // check whether calling success or error before calling await
                if (!mCompleted) {
                    mIsAwaiting = true;
                    // wait releases the lock, so the synchronized success and error calls can
                    // complete and notify.
                    wait(timeout);
                }

                // Still incomplete after waking is reported as TIMEOUT.
                if (!mCompleted) {
                    mErrorCode = TIMEOUT;
                }

            } catch (InterruptedException e) {
                mErrorCode = FAIL;
                mMessage = "occur InterruptedException when waiting for result";
            } finally {
                if (mCompleted) {
                    mIsAwaiting = false;
                }
            }

            // The outcome is decided by the code: it stays 0 unless error, a timeout or an
            // interrupt set it.
            if (mErrorCode == SUCCESS) {
                return new Result<>(mData);
            }

            return new Result<>(mErrorCode, mMessage);
        }
    }

    /**
     * Runs inside success or error, which already hold the lock. With no listener yet, delivery
     * waits for the matching setter.
     */
    private void callback() {
        if (!mCompleted) {
            return;
        }

        if (mIsAwaiting) {
            synchronized (this) {
                notifyAll();
            }
        }

        if (mSuccess) {
            OnSuccessListener<T> successListener = mSuccessListener;
            if (successListener == null) {
                return;
            }

            mExecutor.execute(() -> successListener.onSuccess(mData));
        } else {
            OnErrorListener errorListener = mErrorListener;
            if (errorListener == null) {
                return;
            }

            mExecutor.execute(() -> errorListener.onError(mErrorCode, mMessage));
        }
    }

    /**
     * Replays a stored error to a listener set after completion; does nothing before completion or
     * after success.
     */
    private void callbackError() {
        if (!mCompleted || mSuccess) {
            return;
        }

        if (mIsAwaiting) {
            synchronized (this) {
                notifyAll();
            }
        }

        OnErrorListener errorListener = mErrorListener;
        if (errorListener != null) {
            mExecutor.execute(() -> errorListener.onError(mErrorCode, mMessage));
        }
    }

    /**
     * Replays a stored success to a listener set after completion; does nothing before completion
     * or after an error.
     */
    private void callbackSuccess() {
        if (!mCompleted || !mSuccess) {
            return;
        }

        if (mIsAwaiting) {
            synchronized (this) {
                notifyAll();
            }
        }

        OnSuccessListener<T> successListener = mSuccessListener;
        if (successListener != null) {
            mExecutor.execute(() -> successListener.onSuccess(mData));
        }
    }

    /**
     * Calling upon error if asynchronous operation execution fails
     * @param errorCode error code if asynchronous operation execution fails
     * @param message error message if asynchronous operation execution fails
     */
    public synchronized void error(int errorCode, String message) {
        // Only the first success or error counts; later calls are ignored.
        if (mCompleted) {
            return;
        }

        mCompleted = true;
        mErrorCode = errorCode;
        mMessage = message;

        callback();
    }

    /**
     * set callback on error if asynchronous operation execution fails, only allowed to have one {@link OnErrorListener}
     * @param listener callback on error if asynchronous operation execution fails
     * @return AsyncResult
     */
    public synchronized AsyncResult<T> setErrorListener(OnErrorListener listener) {
        // Setting a listener after completion calls it at once, so each set call can deliver the
        // result again.
        Objects.requireNonNull(listener);
        this.mErrorListener = listener;
        callbackError();
        return this;
    }

    /**
     * set corresponding thread pool for the AsyncResult
     * @param executor thread pool
     * @return AsyncResult
     */
    public synchronized AsyncResult<T> setExecutor(Executor executor) {
        // Only affects callbacks dispatched afterwards, so set it before the listeners.
        Objects.requireNonNull(executor);
        this.mExecutor = executor;
        return this;
    }

    /**
     * set callback on success if asynchronous operation execution success, only allowed to have one {@link OnSuccessListener}
     * @param listener callback on success if asynchronous operation execution success
     * @return AsyncResult
     */
    public synchronized AsyncResult<T> setSuccessListener(OnSuccessListener<T> listener) {
        Objects.requireNonNull(listener);
        this.mSuccessListener = listener;
        callbackSuccess();
        return this;
    }

    /**
     * Calling upon success if asynchronous operation execution success
     * @param data result data if asynchronous operation execution success
     */
    public synchronized void success(T data) {
        if (mCompleted) {
            return;
        }

        mCompleted = true;
        mSuccess = true;
        mErrorCode = SUCCESS;
        mData = data;
        callback();
    }

    @FunctionalInterface
    public interface OnSuccessListener<T> {
        void onSuccess(T data);
    }

    @FunctionalInterface
    public interface OnErrorListener {
        void onError(int errorCode, String msg);
    }
}
