package com.brarilia.common;

public class CommonLibrary {

    /**
     * used for dev builds that need more debug information
     */
    public static boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Overrides the build-type default at runtime; token login then waits 6000 instead of 4000 ms.
     */
    public static void setDeveloperBuild(boolean isDeveloperBuild) {
        DEBUG = isDeveloperBuild;
    }
}
