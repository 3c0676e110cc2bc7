package io.m100.anfr.openbarres;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.m100.anfr.OpenBarres";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "mainProd";
    public static final String FLAVOR_app = "main";
    public static final String FLAVOR_env = "prod";
    public static final int VERSION_CODE = 25078;
    public static final String VERSION_NAME = "2.7.1";
}
