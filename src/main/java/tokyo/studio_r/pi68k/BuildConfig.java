package tokyo.studio_r.pi68k;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tokyo.studio_r.pi68k";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.4";
  public static final int VERSION_CODE = 5;
  public static final String UPDATE_BASE = "";
}
