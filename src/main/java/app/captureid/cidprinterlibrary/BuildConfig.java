package app.captureid.cidprinterlibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "null";
  public static final String VERSION_CODE = "null";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "app.captureid.cidprinterlibrary";
}
