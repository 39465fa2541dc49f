/*
 * Fixed build values for this release; PACKAGE_NAME also forms the message permission name in
 * Permissions.
 */
package com.melnevex.buffet;

public final class AppConstants {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.melnevex.buffet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 100010509;
  public static final String VERSION_NAME = "1.1.05.09";
}
