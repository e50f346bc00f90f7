package com.lordetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordetia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "2.2.1";
  public static final String PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER = "000000000000";
}
