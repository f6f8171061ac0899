package com.belvivan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belvivan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.6";
  public static final int VERSION_CODE = 19;
  public static final String API_NAME = "TNANDROAPP";
  public static final String ENC_KEY = "onlineenc";
  public static final String BASE_URL="${buildconfig.BASE_URL}";
  public static final String ACTIVATION_BASE_URL="${buildconfig.ACTIVATION_BASE_URL}";
  public static final String PROVIDER_DNS_URL="${buildconfig.PROVIDER_DNS_URL}";
}
