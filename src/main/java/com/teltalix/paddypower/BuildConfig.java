package com.teltalix.paddypower;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltalix.paddypower";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final boolean LOG_CONSOLE_ENABLED = false;
  public static final String LOG_LEVEL = "OFF";
  public static final String LOG_TAG = "PaddyPower";
}
