package com.xiaomi.continuity.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.xiaomi.continuity.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String SERVICE_PACKAGE = "com.xiaomi.mi_connect_service";
    public static final String BUILDER = "mig1-miuiconfig";
    public static final String GIT_VERSION_CODE = "7d9ba591f";
    public static final int VERSION_CODE = 5000307;
    public static final String VERSION_NAME = "5.0.307.10.0803132";
}
