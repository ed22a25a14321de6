package com.pelbevia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelbevia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.25-store";
  /** HTTP Basic Auth user answered by the WebView (blank in release). */
  public static final String SITE_USER = "";
  /** HTTP Basic Auth password answered by the WebView (blank in release). */
  public static final String SITE_PASS = "";
}
