package com.brarilia.common;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.brarilia.common";
    public static final String BUILD_TYPE = "debug";
    public static final String BACKEND_URL = "https://ssld.accounts.example/android/v2/";
    public static final String SERVER_PINS = "debug";
    public static final String SSO_BACKEND_URL = "https://accounts.example/";
    public static final String UNIFIED_API_URL = "https://api.accounts.example/v2/";
    public static final String LICENSE_URL = "https://accounts.example";
}
