package ru.bralelix.rtuclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.sunsim";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sunsim";
  public static final int VERSION_CODE = 54890001;
  public static final String VERSION_NAME = "5.48.10";
  public static final String PARAM_YEAR_OF_BUILD = "2022";
}
