package org.valsarel.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.valsarel.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.27";
  public static final int VERSION_CODE = 45;
}
