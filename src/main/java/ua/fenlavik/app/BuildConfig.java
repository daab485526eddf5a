package ua.fenlavik.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.fenlavik.app";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 50;
  // Field from default config.
  public static final String VERSION_NAME = "1.2.4";
}
