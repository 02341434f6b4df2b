/*
 * Runs the OAuth token flows against the REST backend through one shared Volley queue, reached
 * through a process-wide instance. anonymousOauth comes first in each of the other flows: it
 * reuses a stored token or obtains one by client credentials, creates an anonymous user and a
 * device, trades that token in an authorization_code grant and stores the result. The password,
 * Google and Facebook flows then post their own grant with the stored token as bearer and store
 * the token returned. Tokens live in shared preferences under one key, so each successful flow
 * overwrites the last. Failures from the server's error fields or from Volley end in onAuthError.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.unifiedapi.Models.User;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.gustavofao.jsonapi.Models.JSONApiObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthManager {
    private static final String TAG = OauthManager.class.getSimpleName();
    /**
     * Created lazily in getInstance; the method is synchronized on the class, so concurrent first
     * calls build only one manager.
     */
    private static OauthManager INSTANCE;
    /**
     * Shared-preferences key for the token read by getPermanentToken and written by
     * saveOauthToken.
     */
    private static final String OAUTH_TOKEN_KEY = "oauth";
    private static final String OAUTH_SECRET_KEY = "OAUTH_SECRET";
    private Context mContext;
    private UnifiedApiManager mUnifiedApiManager;
    /**
     * Base of every URL: grant requests use mMainUrl + "oauth", resource requests mMainUrl plus an
     * endpoint name.
     */
    private String mMainUrl = Backend.REST_BACKEND_URL;


    /**
     * The context given on the first call is the one kept; later calls ignore their argument and
     * return the same instance.
     */
    public static synchronized OauthManager getInstance(Context context) {

        if (INSTANCE == null) {
            INSTANCE = new OauthManager(context);
        }
        return INSTANCE;
    }

    private RequestQueue mRequestQueue;

    private OauthManager(Context context) {
        Log.d(TAG, mMainUrl);
        // Keeps the application context, since the instance lives for the whole process and must
        // not hold an activity.
        mContext = context.getApplicationContext();
        // Passes the same lazily created queue that fetchJson uses, so requests from both classes
        // share one RequestQueue.
        mUnifiedApiManager = new UnifiedApiManager(mContext, mMainUrl, getRequestQueue(mContext));
    }


    /**
     * Chains four asynchronous steps, each started from the previous step's callback: obtain a
     * bearer token, create an anonymous user, create a device, then post an authorization_code
     * grant. Any failure stops the chain with a single onAuthError call. With willAuth false,
     * success reports a blank User without another request; with true, the stored token is used to
     * fetch the user record.
     */
    public void anonymousOauth(final OauthListener responseCallback, final boolean willAuth) {

        // Shared by the user and device creation steps; transport and HTTP failures are reported
        // as unknown_error with Volley's message.
        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                responseCallback.onAuthError("unknown_error", volleyError.getMessage());
            }
        };

        fetchTemporaryOauthToken(new Response.Listener<String>() {
            @Override
            public void onResponse(String temporaryToken) {
                Log.d(TAG, "Temporary token fetched " + (temporaryToken != null));
                // null arrives only when the client_credentials request failed or its body could
                // not be built; a reply lacking access_token yields an empty string and continues.
                if (temporaryToken != null) {
                    final String bearerTemporaryToken = "Bearer " + temporaryToken;
                    // Volley calls this listener on success; HTTP errors and transport failures go
                    // to errorCallback instead.
                    mUnifiedApiManager.createAnonymousUser(bearerTemporaryToken, new Response.Listener<JSONApiObject>() {
                        @Override
                        public void onResponse(JSONApiObject jsonApiObject) {
                            // The request succeeded at transport level but the JSON:API body
                            // carries errors; they are flattened into one readable message.
                            if (jsonApiObject.hasErrors()) {
                                responseCallback.onAuthError("unknown_error", UnifiedApiUtils.getReadebleErrorReport(jsonApiObject.getErrors()));
                            } else {
                                // The device is registered only after the user was created, with
                                // the same bearer token.
                                mUnifiedApiManager.createDevice(bearerTemporaryToken, new Response.Listener<JSONApiObject>() {
                                    @Override
                                    public void onResponse(JSONApiObject jsonApiObject) {
                                        if (jsonApiObject.hasErrors()) {
                                            responseCallback.onAuthError("unknown_error", UnifiedApiUtils.getReadebleErrorReport(jsonApiObject.getErrors()));
                                        } else {
                                            JSONObject body = new JSONObject();
                                            try {
                                                body.put("grant_type", "authorization_code");
                                                // The bearer used here is the token from step one,
                                                // so this grant exchanges it for the token that
                                                // later calls will send.
                                                fetchJson(bearerTemporaryToken, body, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject job) {
                                                        String temporaryOauthToken = job.optString("access_token");
                                                        // optString gives an empty string when the field is
                                                        // absent, so hasAccessToken decides whether the
                                                        // value is usable before anything is stored.
                                                        if (hasAccessToken(job)) {
                                                            // The credential and social flows below start from
                                                            // the token stored here and then store their own.
                                                            saveOauthToken(temporaryOauthToken);
                                                            // willAuth false ends here with an empty User and no
                                                            // further request; true goes on to fetch the user
                                                            // record with the token just saved.
                                                            if (!willAuth) {
                                                                User user = new User();
                                                                responseCallback.onAuthSuccess(user);
                                                            } else {
                                                                reportSuccessUser(responseCallback);
                                                            }
                                                        } else {
                                                            // Code and description come from the body's error
                                                            // and error_description fields; optString turns
                                                            // missing ones into empty strings.
                                                            responseCallback.onAuthError(job.optString("error"), job.optString("error_description"));
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError volleyError) {
                                                        responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                Log.e(TAG, "This should never happen", e);
                                                // A JSON error while building the body is reported
                                                // like any other failure, so the callback is still
                                                // called exactly once.
                                                responseCallback.onAuthError("unknown_error", e.getMessage());
                                            }
                                        }
                                    }
                                }, errorCallback);

                            }
                        }
                    }, errorCallback);
                } else {
                    responseCallback.onAuthError("unknown_error", "No temporary token fetched");
                }
            }
        });
    }

    /**
     * Makes sure an anonymous token exists first (willAuth true). Then it creates a user with the
     * credentials and runs the password grant with the stored token, storing the token it returns.
     */
    public void registerOauth(final String email, final String password, final OauthListener responseCallback) {

        anonymousOauth(new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                // Read after anonymousOauth succeeded, so this is the token that flow just stored
                // or reused.
                final String authorization = "Bearer " + getPermanentToken();
                mUnifiedApiManager.createUserWithCredentials(authorization, email, password, new Response.Listener<JSONApiObject>() {
                    @Override
                    public void onResponse(JSONApiObject jsonApiObject) {
                        if (jsonApiObject.hasErrors()) {
                            responseCallback.onAuthError("unknown_error", UnifiedApiUtils.getReadebleErrorReport(jsonApiObject.getErrors()));
                        } else {
                            JSONObject body = new JSONObject();
                            try {
                                // Password grant with the credentials just registered; the token
                                // returned replaces the anonymous one in preferences.
                                body.put("grant_type", "password");
                                body.put("email", email);
                                body.put("password", password);
                                // Posted with the same bearer that created the user.
                                fetchJson(authorization, body, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject job) {
                                        String temporaryOauthToken = job.optString("access_token");
                                        if (hasAccessToken(job)) {
                                            saveOauthToken(temporaryOauthToken);
                                            reportSuccessUser(responseCallback);
                                        } else {
                                            responseCallback.onAuthError(job.optString("error"), job.optString("error_description"));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        responseCallback.onAuthError("unknown_error", volleyError.getMessage());

                                    }
                                });
                            } catch (JSONException e) {
                                Log.e(TAG, "This should never happen", e);
                                responseCallback.onAuthError("unknown_error", e.getMessage());
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        responseCallback.onAuthError("unknown_error", volleyError.getMessage());

                    }
                });
            }

            @Override
            public void onAuthError(String errorCode, String errorMessage) {
                // Errors from the anonymous step, including a failed user lookup, pass through
                // unchanged.
                responseCallback.onAuthError(errorCode, errorMessage);
            }

        }, true);
    }

    /**
     * Same as registerOauth, except that no user record is created. It goes straight from the
     * anonymous token to the password grant.
     */
    public void loginOauth(final String email, final String password, final OauthListener responseCallback) {

        anonymousOauth(new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {

                // Same password grant body as registerOauth; wrong credentials come back either
                // through the body's error fields or, for a non-2xx status, through the Volley
                // error listener.
                JSONObject body = new JSONObject();
                try {
                    body.put("grant_type", "password");
                    body.put("email", email);
                    body.put("password", password);
                    final String authorization = "Bearer " + getPermanentToken();
                    fetchJson(authorization, body, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject job) {
                            String temporaryOauthToken = job.optString("access_token");
                            if (hasAccessToken(job)) {
                                saveOauthToken(temporaryOauthToken);
                                reportSuccessUser(responseCallback);
                            } else {
                                responseCallback.onAuthError(job.optString("error"), job.optString("error_description"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "This should never happen", e);
                    responseCallback.onAuthError("unknown_error", e.getMessage());
                }
            }

            @Override
            public void onAuthError(String errorCode, String errorMessage) {
                responseCallback.onAuthError(errorCode, errorMessage);

            }

        }, true);

    }

    /**
     * Exchanges a Google token for a backend token with the gg_auth grant, tagged with the partner
     * id from preferences. Otherwise it follows loginOauth: anonymous step first, then one grant,
     * store the token, fetch the user.
     */
    public void googleTokenOauth(final String googleToken, final String authType, final OauthListener responseCallback) {

        anonymousOauth(new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                try {

                    JSONObject body = new JSONObject();
                    body.put("grant_type", "gg_auth");
                    body.put("partner", GeneralPrefs.getPartnerId(mContext));
                    body.put("token", googleToken);
                    final String authorization = "Bearer " + getPermanentToken();
                    fetchJson(authorization, body, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject job) {
                            String temporaryOauthToken = job.optString("access_token");
                            if (hasAccessToken(job)) {
                                saveOauthToken(temporaryOauthToken);
                                reportSuccessUser(responseCallback);
                            } else {
                                responseCallback.onAuthError(job.optString("error"), job.optString("error_description"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "This should never happen", e);
                    responseCallback.onAuthError("unknown_error", e.getMessage());
                }
            }

            @Override
            public void onAuthError(String errorCode, String errorMessage) {
                responseCallback.onAuthError(errorCode, errorMessage);
            }
        }, true);
    }

    /**
     * Same as googleTokenOauth, with the fb_auth grant and a Facebook token.
     */
    public void facebookTokenOauth(final String fbToken, final String authType, final OauthListener responseCallback) {

        anonymousOauth(new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                try {

                    JSONObject body = new JSONObject();
                    body.put("grant_type", "fb_auth");
                    body.put("partner", GeneralPrefs.getPartnerId(mContext));
                    body.put("token", fbToken);
                    final String authorization = "Bearer " + getPermanentToken();
                    fetchJson(authorization, body, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject job) {
                            String temporaryOauthToken = job.optString("access_token");
                            if (hasAccessToken(job)) {
                                saveOauthToken(temporaryOauthToken);
                                reportSuccessUser(responseCallback);
                            } else {
                                responseCallback.onAuthError(job.optString("error"), job.optString("error_description"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "This should never happen", e);
                    responseCallback.onAuthError("unknown_error", e.getMessage());
                }
            }

            @Override
            public void onAuthError(String errorCode, String errorMessage) {
                responseCallback.onAuthError(errorCode, errorMessage);
            }
        }, true);
    }

    /**
     * Fetches the current user with whatever token is stored at call time, so it must run after
     * saveOauthToken; the user, or an error code built from the HTTP status, goes to the callback.
     */
    private void reportSuccessUser(final OauthListener responseCallback) {

        String authorizationToken = "Bearer " + getPermanentToken();
        mUnifiedApiManager.getUserWithCredentials(authorizationToken, new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                responseCallback.onAuthSuccess(user);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // locally created errors (e.g. "User not found") carry no network response
                String errorCode = volleyError.networkResponse != null
                        ? Integer.toString(volleyError.networkResponse.statusCode) : "unknown_error";
                // Example: a 401 reply gives error code "401".
                responseCallback.onAuthError(errorCode, volleyError.getMessage());

            }
        });


    }

    /**
     * Every grant goes to the single oauth endpoint as a POST; only the Authorization header value
     * and the grant body differ between flows. Headers are built by UnifiedApiUtils when Volley
     * sends the request, using the captured authorization.
     */
    private void fetchJson(final String authorization, final JSONObject body, Response.Listener<JSONObject> networkResultListener, Response.ErrorListener errorListener) {
        Log.d(TAG, "oauth request");
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.POST, mMainUrl + "oauth", body, networkResultListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {

                Log.d(TAG, "Url " + mMainUrl + "oauth");
                return UnifiedApiUtils.getCommonHeader(authorization, mMainUrl);
            }
        };

        // Access the RequestQueue through your singleton class.
        getRequestQueue(mContext).add(jsonObjRequest);

    }

    /**
     * Delivers a bearer token to listener and never throws. A stored token longer than one
     * character is returned synchronously without a request; otherwise a client_credentials grant
     * is posted with the Basic app secret from preferences, and failures yield null.
     */
    private void fetchTemporaryOauthToken(final Response.Listener<String> listener) {

        String permanentToken = getPermanentToken();
        // Example: a stored value that is null, empty or a single character falls through to the
        // network request.
        if (permanentToken != null && permanentToken.length() > 1) {
            listener.onResponse(permanentToken);
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("grant_type", "client_credentials");
        } catch (JSONException e) {
            Log.e(TAG, "This should never happen", e);
            listener.onResponse(null);
            return;
        }

        fetchJson("Basic " + GeneralPrefs.getOauthSecret(mContext), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jobject) {
                Log.d(TAG, "Temp token response received");
                listener.onResponse(jobject.optString("access_token"));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, "Temp token VolleyError " + volleyError);
                // Network and HTTP errors collapse to null, so the caller only reports "No
                // temporary token fetched" and the Volley detail is only logged.
                listener.onResponse(null);
            }
        });

    }

    /**
     * Example: {"access_token":null}, {"access_token":""} and a missing field all give false; any
     * non-empty string gives true.
     */
    private static boolean hasAccessToken(JSONObject job) {
        return job != null && !job.isNull("access_token") && job.optString("access_token").length() > 0;
    }

    /**
     * Overwrites any earlier token; anonymous and signed-in tokens share this one slot.
     */
    private void saveOauthToken(String oauthToken) {
        SharedPreferencesUtilities.putString(mContext, OAUTH_TOKEN_KEY, oauthToken);
    }

    /**
     * Token saved by the last flow that succeeded. Every later call sends it as the bearer.
     */
    public String getPermanentToken() {
        return SharedPreferencesUtilities.getString(mContext, OAUTH_TOKEN_KEY);
    }

    /**
     * Builds the queue on first use; later calls return it whatever context is passed.
     */
    public RequestQueue getRequestQueue(Context appContext) {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return mRequestQueue;
    }
}
