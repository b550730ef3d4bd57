package ge.vlad.vladsupermarket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ge.vlad.vladsupermarket";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 260010001;
  public static final String VERSION_NAME = "1.0.1";
}
