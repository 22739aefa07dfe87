/*
 * Holds the caller's authorization request and turns it into the Bundle sent to the auth service.
 */
package com.xiaomi.xms.authconnect;

import android.os.Bundle;

/**
 * 第三方调用授权时传递的参数
 */
public class AuthParams {
    /**
     * 授权方的包名
     */
    public String packageName;

    /**
     * 授权参数，指定申请权限的范围
     */
    public long scope;

    /**
     * 执行同步授权的超时时间，非同步授权不生效。
     */
    public long timeout;

    /**
     * 将对象的属性转成bundle
     *
     * @return Bundle
     */
    public Bundle toBundle() {
        // Only scope, package name and a fixed SDK version name are sent; timeout limits waiting
        // on this side only.
        Bundle bundle = new Bundle();
        bundle.putLong("scope", scope);
        bundle.putString("package_name", packageName);
        bundle.putString("auth_sdk_version_name", "1.0.5");
        return bundle;
    }
}
