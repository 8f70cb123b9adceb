package com.gardatia.emm.android.env;

/**
 * Build-time constants for this module; DEBUG is false, so any code guarded by it is compiled out
 * of this release build.
 */
public final class EnvBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gardatia.emm.android.env";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.3.8";
}
