package com.brarilia.common.backend;

import com.brarilia.common.BuildConfig;

/**
 * Base URLs of the backends, each ending in "/". They default to the build's values and can be
 * pointed elsewhere at run time.
 */
public class Backend
{
    public static String BACKEND_URL = BuildConfig.BACKEND_URL;

    public static String REST_BACKEND_URL = BuildConfig.UNIFIED_API_URL;
}
