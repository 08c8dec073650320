package com.evrerex.smartlink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrerex.smartlink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smartlink";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.20.0096";
  public static final String FLAVOR_NAME = "";
}
