package com.prinefen.ezledger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.prinefen.ezledger.fieldqa";
  public static final String BUILD_TYPE = "fieldqa";
  public static final int VERSION_CODE = 498;
  public static final String VERSION_NAME = "1.30-FIELDQA";
  // Field value: 2026-10-08
  public static final String APP_RELEASE_DATE = "2026-10-08";
  // Field value: 0.3.6.5
  public static final String APP_SOURCE_VERSION = "0.3.6.5";
  public static final String I18N_API_BASE = "https://vendor.example/wp-json/vendor/v1/i18n";
  public static final String APP_UPDATE_API_URL = "https://vendor.example/wp-json/vendor/v1/app-update";
  public static final String APP_USER_API_BASE = "https://vendor.example/wp-json/vendor/v1/app-users";
  // Field value: true
  public static final boolean FIELD_TEST = true;
  // Field value: false
  public static final boolean QA_ISOLATED = false;
}
