package com.gardatia.emm.framework;

/**
 * Build-time constants for this module, matching the env module's version code and name.
 */
public final class FrameworkBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gardatia.emm.framework";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.3.8";
}
