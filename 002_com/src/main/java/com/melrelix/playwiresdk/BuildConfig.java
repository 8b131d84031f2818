package com.melrelix.playwiresdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.melrelix.playwiresdk";
    public static final String BUILD_TYPE = "release";
}
