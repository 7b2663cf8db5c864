package in.nordalix.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "in.nordalix.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String SITE_URL = "https://site.example";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.2.2";
}
