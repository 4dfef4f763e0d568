package com.telvirel.rtmp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lhdvip.lhd.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "2.17-debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
