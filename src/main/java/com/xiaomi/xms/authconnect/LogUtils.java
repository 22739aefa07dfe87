package com.xiaomi.xms.authconnect;

import android.util.Log;

/**
 * 日志记录
 */
class LogUtils {

    /**
     * 记录错误日志
     *
     * @param tag 错误标签
     * @param msg 错误内容
     * @param tr 错误原因
     */
    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, buildMessage(msg), tr);
    }

    /**
     * 记录information日志
     *
     * @param tag 错误标签
     * @param msg 错误内容
     */
    public static void logInfo(String tag, String msg) {
        Log.i(tag, buildMessage(msg));
    }

    /**
     * 打印调试日志
     *
     * @param tag 调试的tag
     * @param msg 调试的消息
     */
    public static void logDebug(String tag, String msg) {
        Log.d(tag, buildMessage(msg));
    }

    /**
     * 构建日志消息
     *
     * @param msg 日志消息
     * @return 带版本前缀的日志消息
     */
    private static String buildMessage(String msg) {
        // The fixed prefix repeats the version name sent in AuthParams.toBundle, so both must
        // change together. Example: "abc" logs as "[XMS][SDK_AUTH_VERSION: 1.0.5] abc".
        return "[XMS][SDK_AUTH_VERSION: 1.0.5] " + msg;
    }
}
