package com.xiaomi.continuity.channel;

import android.os.Binder;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * The binder side of one send: the service reports progress and the result here, on a binder
 * thread, and each report is handed to the app's SendResultCallback on the app's executor. One
 * transport is made per send call, so results never get mixed between sends.
 */
class SendResultCallbackTransport extends ISendResultCallback.Stub {
    private final SendResultCallback mCallback;
    private final Executor mExecutor;

    SendResultCallbackTransport(SendResultCallback callback, Executor executor) {
        mCallback = Objects.requireNonNull(callback, "callback must not be null");
        mExecutor = Objects.requireNonNull(executor, "executor must not be null");
    }

    @Override
    public void onResult(int retCode, String message) {
        // The executor runs app code, so the service's calling identity is dropped first; a
        // permission check inside the callback then sees the app, not the service.
        final long token = Binder.clearCallingIdentity();
        try {
            mExecutor.execute(() -> mCallback.onResult(retCode, message));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public void onProgress(int progress) {
        final long token = Binder.clearCallingIdentity();
        try {
            mExecutor.execute(() -> mCallback.onProgress(progress));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }
}
