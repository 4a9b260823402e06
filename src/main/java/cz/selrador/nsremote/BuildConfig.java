package cz.selrador.nsremote;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.selrador.nsremote";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BROKER = "https://broker.example";
  public static final boolean DEV_BROKER = false;
}
