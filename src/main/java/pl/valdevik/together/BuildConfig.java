package pl.valdevik.together;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.valdevik.together";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER = "https://app-server.example";
  public static final String VERSION_NAME = "0.12.0";
  public static final int VERSION_CODE = 13;
}
