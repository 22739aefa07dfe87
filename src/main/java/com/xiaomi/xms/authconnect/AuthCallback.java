package com.xiaomi.xms.authconnect;

import android.os.Bundle;

/**
 * 授权的回调，监听授权的结果。
 */
public abstract class AuthCallback {

    /**
     * 授权成功时调用。
     */
    public abstract void onAuthSuccess();

    /**
     * 调用授权服务出现异常，或者授权失败时调用。
     *
     * @param resultCode   错误码，即{@link AuthResult#getCode()}
     * @param errorMessage 错误信息
     * @param errorBundle  错误的Bundle
     */
    public abstract void onAuthError(int resultCode, String errorMessage, Bundle errorBundle);
}
