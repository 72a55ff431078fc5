package com.volcengine.cloudgame;

@SuppressWarnings("ALL")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.volcengine.cloudgame";
    public static final String BUILD_TYPE = "release";
    public static final long VERSION_CODE = 1014666L;
    public static final String VERSION_NAME = "1.1.3.4666";
}
