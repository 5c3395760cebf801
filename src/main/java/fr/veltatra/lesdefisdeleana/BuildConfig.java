package fr.veltatra.lesdefisdeleana;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.veltatra.lesdefisdeleana.preview";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 207;
  public static final String VERSION_NAME = "2.7.0-preview";
  public static final String API_BASE = "https://app.example/api.php";
}
