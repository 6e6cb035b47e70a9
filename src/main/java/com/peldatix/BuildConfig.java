package com.peldatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralmezo.H6";
  public static final String BUILD_TYPE = "H6";
  public static final String FLAVOR = "H6";
  public static final int VERSION_CODE = 44012;
  public static final String VERSION_NAME = "4.40.12";
}
