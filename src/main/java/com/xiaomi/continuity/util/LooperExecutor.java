package com.xiaomi.continuity.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs each command on the thread of one Looper, in posting order.
 */
public class LooperExecutor implements Executor {
    private final Handler mHandler;

    public LooperExecutor(Looper looper) {
        mHandler = new Handler(Objects.requireNonNull(looper, "looper must not be null"));
    }

    /**
     * @throws RejectedExecutionException when the looper has already quit
     */
    @Override
    public void execute(Runnable command) {
        Objects.requireNonNull(command, "command must not be null");
        if (!mHandler.post(command)) {
            throw new RejectedExecutionException(mHandler.getLooper() + " is shutting down");
        }
    }
}
