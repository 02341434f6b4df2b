/*
 * Turns a payload object into a Volley request. The body is the payload as UTF-8 JSON, the reply
 * is decoded and parsed by Gson into the caller's class, and the parsed object goes to the success
 * listener. The public constructors all lead to the private one. They differ in HTTP method (POST
 * unless one is given), extra headers, and whether a custom timeout replaces Volley's default
 * retry policy.
 */
package com.brarilia.common.backend.oe;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that sends its payload as JSON and reads the answer into the given class with
 * Gson.
 */
public class OeRequest<T> extends Request<T>
{
    /**
     * One Gson instance is shared, since Gson is thread-safe and parsing runs on Volley's network
     * threads.
     */
    private static final Gson GSON = new Gson();

    private final Object mPayload;
    private final Class<T> mResponseClass;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;

    public OeRequest(int method, String url, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        // This starts with an empty, mutable header map so that getHeaders never returns null.
        this(method, url, new HashMap<String, String>(), payload, responseClass, listener, errorListener);
    }

    public OeRequest(String url, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        this(Method.POST, url, payload, responseClass, listener, errorListener);
    }

    public OeRequest(String url, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener, int timeoutMs)
    {
        this(url, payload, responseClass, listener, errorListener);
        // Only the timeout changes here; the retry count and the backoff stay at Volley's
        // defaults.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public OeRequest(String url, Map<String, String> headers, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        this(Method.POST, url, headers, payload, responseClass, listener, errorListener);
    }

    private OeRequest(int method, String url, Map<String, String> headers, Object payload, Class<T> responseClass,
                      Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        mHeaders = headers;
        mPayload = payload;
        mResponseClass = responseClass;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        return mHeaders;
    }

    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody()
    {
        // A null payload sends no body at all, rather than the JSON text null.
        return mPayload == null ? null : GSON.toJson(mPayload).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // The charset comes from the Content-Type header, or UTF-8 when the header names none.
            // An unknown charset name makes the String constructor throw
            // UnsupportedEncodingException.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache entry is built from the response headers, so Volley follows the server's
            // caching hints.
            return Response.success(GSON.fromJson(json, mResponseClass), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (JsonSyntaxException | java.io.UnsupportedEncodingException e)
        {
            // Malformed JSON or an unknown charset becomes a ParseError for the error listener
            // instead of an exception on the network thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response)
    {
        mListener.onResponse(response);
    }
}
