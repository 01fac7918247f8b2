package net.pelrolor.apklauncher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.artstorm.apklauncher";
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_NAME = "Artstorm Launcher";
  public static final String APPLICATION_ID_SUFFIX = "";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "0.9.5.6";
}
