/*
 * Builds JSON:API resources for users and devices and sends them to the REST backend through the
 * request queue it is given, converting each JSON reply back into a JSONApiObject. Every request
 * goes through one private fetchJson, which serializes the body with the converter, adds common
 * headers with the caller's bearer token, and posts to or gets mMainUrl plus an endpoint.
 * Anonymous and credential users share one builder that fills partner, country and language.
 * getUserWithCredentials unwraps the first User from a GET reply.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.common.unifiedapi.Models.Device;
import com.brarilia.common.authentication.oauth2.model.Partner;
import com.brarilia.common.unifiedapi.Models.User;
import com.brarilia.common.utils.DeviceInfo;
import com.gustavofao.jsonapi.JSONApiConverter;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.Resource;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OauthManager creates one instance and routes all its user and device requests through it.
 */
public class UnifiedApiManager {
    private static final String TAG = "oauth";
    private static final String USERS_ENDPOINT = "users";
    private static final String DEVICES_ENDPOINT = "devices";
    private static final String DEVICE_TYPE_PHONE = "phone";
    private static final String DEVICE_TYPE_TABLET = "tablet";

    private Context mContext;
    private String mMainUrl;
    private RequestQueue mRequestQueue;
    private JSONApiConverter mApiConverter;


    public UnifiedApiManager(Context context, String mainUrl, RequestQueue requestQueue) {
        mMainUrl = mainUrl;
        mRequestQueue = requestQueue;
        mContext = context;
        // The converter is built with the User and Device classes, the resource types serialized
        // and parsed here.
        mApiConverter = new JSONApiConverter(new Class[]{User.class, Device.class});
    }


    public void createDevice(String authorizationToken, Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {

        Device device = new Device();
        device.setPartner(getPartner());
        try {
            // Base64.DEFAULT wraps long output and ends it with a newline, and that text is what
            // the device record carries; if the UTF-8 conversion threw, the hardware id would stay
            // unset and the device still be sent.
            device.setHardwareId(Base64.encodeToString(
                    HardwareIdentifiers.getId(mContext, HardwareIdentifiers.ID_TYPE.BRARILIA).getBytes("UTF-8"), Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            //nothing can be performed
        }
        device.setName(Build.MODEL);
        device.setOs("android");
        device.setCountry(new DeviceInfo(mContext).getLocaleObject().getCountry());
        device.setBrand(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        device.setType(DeviceInfo.isTablet(mContext) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE);

        fetchJson(authorizationToken, device, DEVICES_ENDPOINT, Request.Method.POST, networkResultListener, errorListener);
    }

    private Partner getPartner() {
        Partner partner = new Partner();
        partner.setId(GeneralPrefs.getPartnerId(mContext));
        return partner;
    }

    /**
     * Base user without credentials: partner id from preferences plus country and language of the
     * device locale.
     */
    private User getAnonymousUser() {
        User user = new User();
        user.setPartner(getPartner());
        user.setCountry(new DeviceInfo(mContext).getLocaleObject().getCountry());
        user.setLanguage(new DeviceInfo(mContext).getLocaleObject().getLanguage());
        return user;
    }

    public void createAnonymousUser(String authorizationToken, Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {
        fetchJson(authorizationToken, getAnonymousUser(), USERS_ENDPOINT, Request.Method.POST, networkResultListener, errorListener);
    }


    public void createUserWithCredentials(String authorizationToken, String email, String password, final Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {
        // Starts from the anonymous user fields and adds email and password, so the created user
        // carries the same partner and locale.
        User user = getAnonymousUser();
        user.setEmail(email);
        user.setPassword(password);
        fetchJson(authorizationToken, user, USERS_ENDPOINT, Request.Method.POST, networkResultListener, errorListener);

    }

    /**
     * Delivers the first User resource of a GET on users. Example: data [Device, User] gives that
     * User; data holding only other resources fails with "User not found", and empty or missing
     * data with "No data received". These are local VolleyErrors with no network response.
     */
    public void getUserWithCredentials(String authorizationToken, Response.Listener<User> networkResultListener, Response.ErrorListener errorListener) {

        fetchJson(authorizationToken, null, USERS_ENDPOINT, Request.Method.GET, new Response.Listener<JSONApiObject>() {
            @Override
            public void onResponse(JSONApiObject jsonApiObject) {
                boolean userNotFound = true;
                if (jsonApiObject.getData() != null && jsonApiObject.getData().size() > 0) {
                    for (Resource resource : jsonApiObject.getData()) {
                        if (resource instanceof User) {
                            User user = (User) resource;
                            networkResultListener.onResponse(user);
                            userNotFound = false;
                            break;
                        }
                    }
                    if (userNotFound) {
                        errorListener.onErrorResponse(new VolleyError("User not found"));
                    }
                } else {
                    errorListener.onErrorResponse(new VolleyError("No data received"));
                }
            }
        }, errorListener);
    }

    /**
     * A null body sends no JSON, as the user GET does. A JSONException while serializing is
     * reported synchronously through errorListener and nothing is queued. The success path parses
     * the reply with the same converter, so JSON:API errors arrive as a JSONApiObject, not through
     * errorListener.
     */
    private void fetchJson(final String authorization, Resource body, final String endPoint, int method, Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {

        try {
            JSONObject jsonBody = body != null ? getRequestBodyForResource(body) : null;
            JsonObjectRequest jsonObjRequest = new JsonObjectRequest(method, mMainUrl + endPoint, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jobject) {

                    Log.d(TAG, "Response " + endPoint + " " + jobject);

                    JSONApiObject jsonApiObject = mApiConverter.fromJson(jobject.toString());

                    networkResultListener.onResponse(jsonApiObject);

                }
            }, errorListener) {
                @Override
                public Map<String, String> getHeaders() {

                    Log.d(TAG, "Url " + mMainUrl + endPoint);
                    Map<String, String> headers = UnifiedApiUtils.getCommonHeader(authorization, mMainUrl);
                    Log.d(TAG, "Body " + String.valueOf((JSONObject) null));

                    return headers;
                }
            };

            mRequestQueue.add(jsonObjRequest);

        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Json Exception", e));
        }

    }

    /**
     * Round-trips through a string because the converter produces JSON text while Volley's request
     * takes a JSONObject; malformed text throws JSONException.
     */
    private JSONObject getRequestBodyForResource(Resource resource) throws JSONException {
        String bodyStr = mApiConverter.toJson(resource);
        return new JSONObject(bodyStr);
    }
}
