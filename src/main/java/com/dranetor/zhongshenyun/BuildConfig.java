package com.dranetor.zhongshenyun;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dranetor.zhongshenyun";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int ENVIRONMENT = 1;
    public static final int VERSION_CODE = 1000;
    public static final String VERSION_NAME = "1.0.0";
}
