/*
 * Sends command strings to a command service in the netbus service package and returns the outcome
 * asynchronously. A lazily created singleton holds a ServiceExecutor bound to that service.
 * ExecCommand wraps a new AsyncResult in a ResultReceiver and has the executor call the remote
 * ExecCommand with it. The reply bundle later completes the result, or a failed call fails it with
 * code -1.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.Objects;

public class ShellCommand {

    private static final String TAG = "NetbusCommand";

    private static final String COMMAND_SERVICE_CLASS_NAME =
            "com.xiaomi.continuity.netbus.service.CommandService";

    /**
     * Guarded by the class lock in getInstance, so at most one instance is built.
     */
    private static ShellCommand sInstance;

    private final ServiceExecutor<ICommandService> mExecutor;

    private ShellCommand(Context context) {

        Intent intent = new Intent();
        intent.setClassName(NetBusUtils.getServicePackageName(), COMMAND_SERVICE_CLASS_NAME);

        mExecutor = new ServiceExecutor<>(context, intent, TAG,
                ICommandService.Stub::asInterface,
                () -> {
        });
    }

    /**
     * get ShellCommand singleton
     *
     * @param context context
     * @return the singleton
     */
    public static synchronized ShellCommand getInstance(final Context context) {
        Objects.requireNonNull(context);
        // Only the first caller's context is used; later contexts are ignored.
        if (sInstance == null) {
            sInstance = new ShellCommand(context);
        }

        return sInstance;
    }

    /**
     * Executes a command through the command service.
     *
     * @param cmdStr the command to execute
     * @return the asynchronous result of the command
     */
    public  AsyncResult<String> ExecCommand(String cmdStr) {

        Objects.requireNonNull(cmdStr);
        // Returned at once; it is completed later by the receiver or by handleException.
        AsyncResult<String> result = new AsyncResult<>();
        ResultReceiver receiver = createResultReceiver(result,
                bundle -> bundle.getString("result"));

        mExecutor.execute(iCommandService -> {
            iCommandService.ExecCommand(cmdStr, receiver);
        }, e -> handleException(e, result));

        return result;
    }

    private static <T> void handleException(Exception e, AsyncResult<T> result) {
        Log.e(TAG, e.getMessage(), e);
        // Execution failures use code -1, unlike codes sent back by the service.
        result.error(-1, e.getMessage());
    }

    private static <T> ResultReceiver createResultReceiver(AsyncResult<T> result,
                                                           ResultParser<T> parser) {
        // name of the calling method, used in the result log
        String method = new Throwable().getStackTrace()[1].getMethodName();
        // With a null Handler, onReceiveResult runs on whatever thread delivers the result, not a
        // chosen looper.
        return new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                resultData.setClassLoader(getClass().getClassLoader());
                String errMsg = "";
                // Code 0 means success, so "message" is read only on failure and errMsg stays
                // empty otherwise.
                if (resultCode != 0) {
                    errMsg = resultData.getString("message");
                }

                Log.d(TAG, "%s result code:%s message:%s", method, resultCode, errMsg);
                if (resultCode == 0) {
                    // For ExecCommand the parser returns the bundle's "result" string.
                    result.success(parser.parse(resultData));
                } else {
                    result.error(resultCode, errMsg);
                }
            }
        };
    }

    public interface ResultParser<T> {
        T parse(Bundle bundle);
    }
}
