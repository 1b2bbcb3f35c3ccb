package com.lannoren;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.atlaspromag.ndasat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xtreamcodesArmv7";
  public static final String FLAVOR_abi = "armv7";
  public static final String FLAVOR_version = "xtreamcodes";
  public static final int VERSION_CODE = 10061102;
  public static final String VERSION_NAME = "0.6.11";
  public static final String BuildDate = "20150819213017";
  public static final String PATCH_MODE = "xtreamcodes";
}
