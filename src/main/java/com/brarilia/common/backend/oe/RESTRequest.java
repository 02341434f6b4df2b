/*
 * Sends a GET with no body and turns the JSON reply into an instance of the caller's class with
 * Gson. The result goes to the success listener, or a ParseError goes to the error listener when
 * parsing fails.
 */
package com.brarilia.common.backend.oe;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * A Volley GET request whose JSON answer is read into the given class with Gson. The access token
 * travels in the URL.
 */
public class RESTRequest<T> extends Request<T>
{
    private static final Gson GSON = new Gson();

    private final Class<T> mResponseClass;
    private final Response.Listener<T> mListener;

    public RESTRequest(String url, Class<T> responseClass, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        super(Method.GET, url, errorListener);
        mResponseClass = responseClass;
        mListener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // The charset comes from the Content-Type header, or UTF-8 when none is named. An
            // unknown name makes the String constructor throw UnsupportedEncodingException, which
            // is caught below.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(GSON.fromJson(json, mResponseClass), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (JsonSyntaxException | UnsupportedEncodingException e)
        {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response)
    {
        // Volley calls this only after parsing succeeded, on its delivery thread, which for a
        // queue from Volley.newRequestQueue is the main thread.
        mListener.onResponse(response);
    }
}
