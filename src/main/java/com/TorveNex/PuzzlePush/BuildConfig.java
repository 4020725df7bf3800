package com.TorveNex.PuzzlePush;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.TorveNex.PuzzlePush";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1612;
  public static final String VERSION_NAME = "1612";
}
