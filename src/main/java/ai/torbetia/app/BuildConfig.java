package ai.torbetia.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ai.torbetia.app";
  public static final String BUILD_TYPE = "website";
  public static final boolean DEBUG = false;
  public static final boolean WEBSITE_UPDATES = true;
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.1.1";
}
