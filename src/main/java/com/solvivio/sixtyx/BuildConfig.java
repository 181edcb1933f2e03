package com.solvivio.sixtyx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.solvivio.sixtyx";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "1.0.3";

  public static final String PLAY_BILLING_PUBLIC_KEY = "YOUR_PLAY_BILLING_PUBLIC_KEY";
}
