/*
 * Immutable result of one authorization. Code 0 is success, -100 is the generic SDK error and -110
 * a timeout. Service replies are read with the same bundle keys that auth() uses.
 */
package com.xiaomi.xms.authconnect;

import android.os.Bundle;

/**
 * 授权结果
 */
public class AuthResult {
    /**
     * 结果码
     */
    private final int code;

    /**
     * 结果消息
     */
    private final String message;

    /**
     * 结果的Bundle
     */
    private final Bundle extraBundle;

    /**
     * Private, so results come only from the static factories below.
     */
    private AuthResult(int code, String message, Bundle extraBundle) {
        this.code = code;
        this.message = message;
        this.extraBundle = extraBundle;
    }

    /**
     * 错误的授权结果
     *
     * @param message 错误消息
     * @return 授权的结果
     */
    static AuthResult ofError(String message) {
        return ofErrorWithBundle(message, null);
    }

    /**
     * 错误的授权结果
     *
     * @param message 错误消息
     * @param extraBundle 错误的Bundle
     * @return 授权的结果
     */
    static AuthResult ofErrorWithBundle(String message, Bundle extraBundle) {
        return new AuthResult(-100, message, extraBundle);
    }

    /**
     * 将bundle转成授权结果
     *
     * @param bundle 授权的bundle
     * @return 授权结果
     */
    static AuthResult fromBundle(Bundle bundle) {
        if (bundle == null) {
            // A null service reply maps to the generic -100 code.
            return new AuthResult(-100, "Empty object.", null);
        }
        // A bundle without result_code reads as 0, which isSuccess then counts as success.
        int resultCode = bundle.getInt("result_code");
        String resultMessage = bundle.getString("result_msg");
        Bundle extraBundle = bundle.getBundle("result_extra_bundle");
        return new AuthResult(resultCode, resultMessage, extraBundle);
    }

    /**
     * 授权超时的错误结果
     *
     * @param message 超时异常消息
     * @return 授权的结果
     */
    static AuthResult ofTimeout(String message) {
        return new AuthResult(-110, message, null);
    }

    /**
     * @return 授权的错误码
     */
    public int getCode() {
        return code;
    }

    /**
     * @return 是否授权成功
     */
    public boolean isSuccess() {
        return this.code == 0;
    }

    @Override
    public String toString() {
        // Used by the result log line in syncAuth.
        return "AuthResult{" + "code=" + code + ", message='" + message + '\'' + ", extraBundle=" + extraBundle + '}';
    }
}
