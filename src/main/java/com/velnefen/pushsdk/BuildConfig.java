package com.velnefen.pushsdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.velnefen.pushsdk";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.0.2";
}
