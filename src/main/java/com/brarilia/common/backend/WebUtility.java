package com.brarilia.common.backend;

import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

/**
 * Reads the HTTP status and a message out of a Volley error.
 */
public class WebUtility
{
    /**
     * The HTTP status of the error response, or -1 when no response came (timeout, no network).
     */
    public static int getHTTPErrorCode(VolleyError error)
    {
        return error != null && error.networkResponse != null ? error.networkResponse.statusCode : -1;
    }

    /**
     * The body of the error response when there is one, else the error's own message, else its
     * class name. Never null.
     */
    public static String getMessage(VolleyError error)
    {
        if (error == null)
        {
            return "";
        }
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
        {
            return new String(error.networkResponse.data, StandardCharsets.UTF_8);
        }
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}
