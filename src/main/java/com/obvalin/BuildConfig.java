package com.obvalin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pickup.au.driver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whitelabelManual";
  public static final int VERSION_CODE = 390;
  public static final String VERSION_NAME = "3.9.0";
  public static final String APPLICATION_LANGUAGE = "en";
  public static final boolean IS_AUTOMATED_BUILD = false;
  public static final boolean IS_MOCK_LOCATION_ALLOWED = false;
  public static final int MAP_COLOR_THEME = 1;
  public static final boolean IS_SIGNUP_AVAILABLE = false;
  public static final boolean IS_WHITELABEL_APP = true;
  public static final int OBVALIN_ANDROID_DEVICE_TYPE = 4;
}
