package com.calleren.setlog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calleren.setlog";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER_HOST = "api-server.example";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.2";
}
