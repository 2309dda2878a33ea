package uk.co.dorvifen.fabricmobile.devapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvifen.bbchistorymag";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "history";
  public static final String SUPPORT_FORM_APPLICATION_ID = "hi";
  public static final int VERSION_CODE = 2211;
  public static final String VERSION_NAME = "6.2.12.1";
  public static final Integer BUILD_BATCH_NUMBER = 8;
  public static final String APP_DEEP_LINK_SCHEME = "comimmediatemediabbchistorymag";
}
