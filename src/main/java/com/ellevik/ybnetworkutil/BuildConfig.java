package com.ellevik.ybnetworkutil;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ellevik.ybnetworkutil";
  public static final int BUILD_TYPE = 2;
  public static final String BUILD_TYPE_STRING = "Release";
}
