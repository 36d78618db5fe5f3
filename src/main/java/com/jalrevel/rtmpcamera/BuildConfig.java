package com.jalrevel.rtmpcamera;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jalrevel.rtmpcamera";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 20025;
    public static final String VERSION_NAME = "2.0.25";
}
