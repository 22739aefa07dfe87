/*
 * Thin wrappers over android.util.Log, one per level, that prefix each tag, so the tag
 * "RulesManager" logs as "ResourceLock-RulesManager".
 */
package com.xiaomi.resource.lock.common;

import android.util.Log;

public abstract class ResourceLockLog {

    public static void logDebug(String tag, String log) {
        Log.d("ResourceLock-" + tag, log);
    }

    public static void logError(String tag, String log) {
        Log.e("ResourceLock-" + tag, log);
    }

    /**
     * Passes the throwable along so that Log appends its stack trace.
     */
    public static void logErrorWithThrowable(String tag, String log,Throwable throwable) {
        Log.e("ResourceLock-" + tag, log,throwable);
    }

    public static void logInfo(String tag, String log) {
        Log.i("ResourceLock-" + tag, log);
    }

    public static void logWarnWithThrowable(String tag, String log,Throwable throwable) {
        Log.w("ResourceLock-" + tag, log,throwable);
    }

}
