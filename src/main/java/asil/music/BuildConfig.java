package asil.music;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "asil.music";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.2";
  public static final int VERSION_CODE = 52;
  // Fields from build type: release
  public static final String CHAKAVAK_API_BASE = "https://music-host.example";
  public static final String CHAKAVAK_MEDIA_BASE = "https://music-host.example/media/chakavak";
  public static final String CHAKAVAK_SECRET_KEY = "YOUR_SECRET_KEY";
}
