package com.xiaomi.continuity.netbus;

import java.util.Objects;

/**
 * Version of the running netbus service, as NetBusManager.getRuntimeVersion reports it.
 */
public final class RuntimeVersion {
    private final int mVersionCode;
    private final String mVersionName;

    /**
     * @param versionName never null; NetBusManager passes "" when the service sends none
     */
    public RuntimeVersion(int versionCode, String versionName) {
        mVersionCode = versionCode;
        mVersionName = Objects.requireNonNull(versionName);
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public String toString() {
        return "RuntimeVersion{versionCode=" + mVersionCode + ", versionName=" + mVersionName + '}';
    }
}
