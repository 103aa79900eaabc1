package jp.calrarel.SSO;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.calrarel.SSO";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 514;
  public static final String VERSION_NAME = "5.12";
}
