package com.briridor.playassure;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.briridor.playassure";
    public static final String BUILD_TYPE = "release";
}
