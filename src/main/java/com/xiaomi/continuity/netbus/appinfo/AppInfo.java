/*
 * Immutable record of an application identity: an id string, a platform type number, a signature
 * string and a flags value. Instances come only from the nested Builder, whose build call hands
 * its collected fields to the private constructor.
 */
package com.xiaomi.continuity.netbus.appinfo;

import java.util.Objects;

public class AppInfo {
    private final String mAppId;

    private final int mPlatformType;

    private final String mSignature;

    private final int mFlags;

    /**
     * Throws NullPointerException with the given message when appId or signature is null, so
     * Builder.build fails if either setter was skipped or given null.
     */
    private AppInfo(String appId, int platformType, String signature, int flags) {
        Objects.requireNonNull(appId, "appId must not be null");
        Objects.requireNonNull(signature, "signature must not be null");
        mAppId = appId;
        mPlatformType = platformType;
        mSignature = signature;
        mFlags = flags;
    }

    @Override
    public boolean equals(Object object) {
        // A null argument fails instanceof and returns false; flags take no part below, so
        // instances differing only in flags are equal.
        if (!(object instanceof AppInfo)) {
            return false;
        }
        AppInfo appInfo = (AppInfo) object;
        return appInfo.getAppId().equals(mAppId)
                && appInfo.getSignature().equals(mSignature)
                && appInfo.getPlatformType() == mPlatformType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, so equal instances share a hash code.
        return Objects.hash(mAppId, mSignature, mPlatformType);
    }

    public String getAppId() {
        return mAppId;
    }

    public int getFlags() {
        return mFlags;
    }

    public int getPlatformType() {
        return mPlatformType;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        // Leaves out signature and flags.
        return "appId=" + mAppId + ", platformType=" + mPlatformType;
    }

    public static final class Builder {
        private String mAppId;

        private int mPlatformType;

        private String mSignature;

        private int mFlags;

        /**
         * The only checks are the constructor's null checks; each call builds a new instance from
         * the current fields, so one Builder can be reused.
         */
        public AppInfo build() {
            return new AppInfo(mAppId, mPlatformType, mSignature, mFlags);
        }

        /**
         * set AppInfo appId
         */
        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        /**
         * set AppInfo flags
         */
        public Builder setFlags(int flags) {
            mFlags = flags;
            return this;
        }

        /**
         * set AppInfo platformType
         */
        public Builder setPlatformType(int platformType) {
            mPlatformType = platformType;
            return this;
        }

        /**
         * set AppInfo signature
         */
        public Builder setSignature(String signature) {
            mSignature = signature;
            return this;
        }
    }
}
