package com.beltatra.activity;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.beltatra.banbi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "banbi";
    public static final int VERSION_CODE = 3150;
    public static final String VERSION_NAME = "3.1.5";
}
