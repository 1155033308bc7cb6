package com.talnebex.styler.sdk;

public final class BuildConfig {
    public static final String SDK_VERSION = "0.0.2";
    public static final String BUILD_TIME = "local";
    public static final String BUILD_TYPE = "release";

    public static final String LIBRARY_PACKAGE_NAME = "com.talnebex.styler.sdk";
    public static final boolean DEBUG = false;

    public static final boolean TALNEBEX_PROD = false;

}
