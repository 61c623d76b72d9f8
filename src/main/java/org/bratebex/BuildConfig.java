package org.bratebex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.bratebex.radiolomeapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "radiolomeapp";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
