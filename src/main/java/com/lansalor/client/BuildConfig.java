package com.lansalor.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lansalor.client.acc.debug";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final Boolean DEV_TIMED_RECORDING = false;
    public static final String FLAVOR = "acc";
    public static final String HOST_ACC = "https://gateway-test.example";
    public static final String HOST_PRD = "https://gateway.example";
    public static final String LOGLEVEL = "DEBUG";
    public static final Boolean PLAYSTORE_RESTRICTIONS = DEV_TIMED_RECORDING;
    public static final String SUPPORT_EMAIL = "support@mail.example";
    public static final Integer THERMAL_STATUS = 5;
    public static final String VARIANT_DESCRIPTION = "";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "1.4.4-acc";
}
