package no.almetia.friivii.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "no.almetia.friivii.app";
  public final static String BUILD_TYPE = "ReleasePlayStore";
  public final static String FLAVOR = "FriiVii";
  public final static int VERSION_CODE = 145;
  public final static String VERSION_NAME = "2.2";
}
