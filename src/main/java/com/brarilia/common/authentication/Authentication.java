package com.brarilia.common.authentication;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.brarilia.common.CommonLibrary;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.authentication.models.LoginResponse;
import com.brarilia.common.authentication.models.LoginWithEmailPayload;
import com.brarilia.common.authentication.models.LoginWithFacebookPayload;
import com.brarilia.common.authentication.models.LoginWithGooglePayload;
import com.brarilia.common.authentication.models.LoginWithPurchasePayload;
import com.brarilia.common.authentication.models.LoginWithTokenPayload;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.models.BasePayload;
import com.brarilia.common.backend.models.UpdateRegKeyRequest;
import com.brarilia.common.backend.oe.BaseResponse;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.database.Settings;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the methods defined here to log in on AntiVirus server.<br><br>
 * <p><b>Note:</b> Most methods have a default AuthenticationListener = NULL and a constructor with an explicit listener used as a parameter.
 * If you want to be notified in the processes of authentication, please implement AuthenticationListener interface and use that constructor<br><br>
 * @see com.brarilia.common.backend.Backend
 **/
@Deprecated
public class Authentication {

    private static final String TAG = Authentication.class.getName();

    /**
     * These endpoint names are appended to Backend.BACKEND_URL and must match the server paths
     * exactly.
     */
    private static final String UPDATE_REGISTRATION_ID = "updateRegKey";
    private static final String LOGIN_WITH_EMAIL = "auth";
    private static final String REGISTER_WITH_EMAIL = "register";
    private static final String LOGIN_WITH_FACEBOOK = "loginWithFacebook";
    private static final String LOGIN_WITH_GOOGLE = "loginWithGoogle";
    private static final String REGISTER_ANONYMOUSLY = "registerAnonymous";
    private static final String LOGIN_WITH_TOKEN = "loginWithToken";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String TOKEN_TYPE_CKT = "ckt";
    /**
     * Timeout in milliseconds for Facebook, Google and purchase login. Email login and anonymous
     * registration use the OeRequest default instead.
     */
    private static final int AUTHENTICATION_TIMEOUT = 5000;

    /**
     * Login on AntiVirus Server using username/password.<br>
     * @see #loginEmail(Context, String, String, boolean, AuthenticationListener)
     */
    public static void loginEmail(Context context, String username, String password, boolean doLogin) {
        loginEmail(context, username, password, doLogin, null);
    }

    /**
     * Login on AntiVirus Server using username/password.<br>
     * @param context any context
     * @param username the username
     * @param password user password
     * @param doLogin true - LOGIN, false - CREATE_ACCOUNT
     * @param responseCallback the result listener of the login operation
     */
    public static void loginEmail(Context context, String username, String password, boolean doLogin,
                                  AuthenticationListener responseCallback) {
        // Each call builds a fresh callback that holds the listener only through a WeakReference.
        // The caller must keep its own reference, or the result reaches only EventBus subscribers.
        AuthenticationCallback callback = new AuthenticationCallback(context, responseCallback);
        LoginWithEmailPayload requestPayload = new LoginWithEmailPayload(context, username, password, doLogin);
        // doLogin picks the endpoint: "auth" for login, "register" for account creation. The
        // payload carries the same flag.
        String url = Backend.BACKEND_URL + (doLogin ? LOGIN_WITH_EMAIL : REGISTER_WITH_EMAIL);
        OeRequest<LoginResponse> request = new OeRequest<>(url, requestPayload, LoginResponse.class, callback, callback);
        // Returns at once; the result arrives later through the callback and an AuthSuccessEvent
        // or AuthFailEvent.
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login on AntiVirus Sever using Facebook credentials.<br>
     * @see #loginFacebook(Context, String, String, JSONObject, AuthenticationListener)
     */
    public static void loginFacebook(Context context, String userId, String accessToken,
                                     JSONObject userDetails) throws JSONException {
        loginFacebook(context, userId, accessToken, userDetails, null);
    }

    /**
     * Login on AntiVirus Sever using Facebook credentials.<br>
     * @param context any context
     * @param userId User id coming from Facebook Server
     * @param accessToken oAuth token coming from Facebook Server
     * @param userDetails the email, first & last names of the user
     * @param responseCallback the result listener of the login operation
     */
    public static void loginFacebook(Context context, String userId, String accessToken,
                                     JSONObject userDetails, AuthenticationListener responseCallback) throws JSONException {
        AuthenticationCallback callback = new AuthenticationCallback(context, responseCallback);
        LoginWithFacebookPayload requestPayload =
                new LoginWithFacebookPayload(context, accessToken, userId, userDetails);
        String url = Backend.BACKEND_URL + LOGIN_WITH_FACEBOOK;
        OeRequest<LoginResponse> request = new OeRequest<>(url, requestPayload, LoginResponse.class, callback, callback, AUTHENTICATION_TIMEOUT);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login on AntiVirus Sever using Google credentials.<br>
     * @see #loginGoogle(Context, String, String, Person, AuthenticationListener)
     */
    public static void loginGoogle(Context context, String userId, String accessToken, Person person) {
        loginGoogle(context, userId, accessToken, person, null);
    }

    /**
     * Login on AntiVirus Sever using Google credentials.<br>
     * @param context any context
     * @param userId User id coming from Google Server
     * @param accessToken oAuth token coming from Google Server
     * @param person the Person class retrieved from server
     * @param responseCallback the result listener of the login operation
     */
    public static void loginGoogle(Context context, String userId, String accessToken, Person person,
                                   AuthenticationListener responseCallback) {
        AuthenticationCallback callback = new AuthenticationCallback(context, responseCallback);
        LoginWithGooglePayload requestPayload = new LoginWithGooglePayload(context, userId, accessToken, person);
        String url = Backend.BACKEND_URL + LOGIN_WITH_GOOGLE;
        OeRequest<LoginResponse> request = new OeRequest<>(url, requestPayload, LoginResponse.class, callback, callback, AUTHENTICATION_TIMEOUT);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login on AntiVirus Sever using username/password which already exist.<br>
     * @see #loginWithPurchase(Context, String, String, String, String, AuthenticationListener)
     */

    public static void loginWithPurchase(Context context, String username, String password, String purchaseId, String marketType) {
        loginWithPurchase(context, username, password, purchaseId, marketType, null);
    }

    /**
     * Login on AntiVirus Sever using username/password which already exist.<br>
     * @param context any context
     * @param username the username
     * @param password user password
     * @param purchaseId the id of the purchase
     * @param marketType the name of the market
     * @param responseCallback the result listener of the login operation
     */
    public static void loginWithPurchase(Context context, String username, String password,
                                         String purchaseId, String marketType, AuthenticationListener responseCallback) {
        AuthenticationCallback callback = new AuthenticationCallback(context, responseCallback);
        LoginWithPurchasePayload requestPayload = new LoginWithPurchasePayload(context, username, password, purchaseId, marketType);
        // Uses the same "auth" endpoint as email login; only the payload's purchase fields differ.
        String url = Backend.BACKEND_URL + LOGIN_WITH_EMAIL;
        OeRequest<LoginResponse> request = new OeRequest<>(url, requestPayload, LoginResponse.class, callback, callback, AUTHENTICATION_TIMEOUT);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Login on AntiVirus Sever with no credentials.<br>
     * @see #registerAnonymous(Context, AuthenticationListener)
     */
    public static void registerAnonymous(Context context) {
        registerAnonymous(context, null);
    }

    /**
     * Login on AntiVirus Sever with no credentials.<br>
     * @param context any context
     * @param responseCallback the result listener of the login operation
     */
    public static void registerAnonymous(Context context, AuthenticationListener responseCallback) {
        AuthenticationCallback callback = new AuthenticationCallback(context, responseCallback);
        // Sends only the base device payload, with no credentials.
        BasePayload requestPayload = new BasePayload(context);
        String url = Backend.BACKEND_URL + REGISTER_ANONYMOUSLY;
        OeRequest<LoginResponse> request = new OeRequest<>(url, requestPayload, LoginResponse.class, callback, callback);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * @see #loginToken(Context, String, AuthenticationListener)
     */
    public static void loginToken(Context context, String ckt) {
        loginToken(context, ckt, null);
    }

    /**
     * @see #loginToken(Context, String, AuthenticationListener)
     *
     */
    public static void loginToken(Context context, String ckt, AuthenticationListener responseCallback) {
        // The default timeout depends on CommonLibrary.DEBUG: 6000 ms for developer builds, 4000
        // ms otherwise.
        loginToken(context, ckt, responseCallback, CommonLibrary.DEBUG ? 6000 : 4000);
    }

    /**
     * @see #loginToken(Context, String, AuthenticationListener, int)
     */
    public static void loginToken(Context context, String ckt, int timeoutMs) {
        loginToken(context, ckt, null, timeoutMs);
    }

    /**
     * Login on AntiVirus Sever using a CKT token.<br>
     * @see #isAnonymous(Context)
     * @see #isUserIdentifiedByBackend(Context)
     * @see #isRegistered(Context)
     */
    public static void loginToken(Context context, String ckt, AuthenticationListener responseCallback, int timeoutMs) {
        AuthenticationCallback callback = new AuthenticationCallback(context, responseCallback);
        // The token type is always "ckt", so only CKT tokens go through this path.
        LoginWithTokenPayload requestPayload = new LoginWithTokenPayload(context, ckt, TOKEN_TYPE_CKT);
        String url = Backend.BACKEND_URL + LOGIN_WITH_TOKEN;
        OeRequest<LoginResponse> request = new OeRequest<>(url, requestPayload, LoginResponse.class, callback, callback, timeoutMs);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * <b>Using this method is not recommended!</b><br>
     * Let Backend know the GCM registration id of this device.<br>
     * Nothing is sent if there is no registration id or the user is not identified by backend.<br>
     */
    public static void sendRegistrationIdToServer(final Context context,
                                                  final Response.Listener<BaseResponse> responseListener,
                                                  Response.ErrorListener errorListener) {
        // When there is no GCM id, or the user is neither registered nor anonymous, nothing is
        // sent and neither listener is called.
        String registrationId = Settings.readGCMId();
        if (!TextUtils.isEmpty(registrationId) && isUserIdentifiedByBackend(context)) {
            UpdateRegKeyRequest requestPayload = new UpdateRegKeyRequest(context);
            String url = Backend.BACKEND_URL + UPDATE_REGISTRATION_ID;
            OeRequest<BaseResponse> request = new OeRequest<>(url, requestPayload, BaseResponse.class,
                    new Response.Listener<BaseResponse>() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            Log.d(TAG, "sendRegistrationIdToServer onResponse success? " + response.isSuccess());
                            // The flag is only set on success; a failed response leaves it as it
                            // was.
                            if (response.isSuccess()) {
                                GeneralPrefs.setGcmRegistered(context, true);
                            }
                            // The caller's listener is optional and gets the response whether it
                            // succeeded or not. Transport errors go straight to errorListener.
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener);
            request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 2.0f));
            OeRequestQueue.getInstance(context).add(request);
        }
    }

    /**
     * A user is identified by backend if he/she is registered OR has an anonymous account on backend.<br>
     *
     * @return true - registered or anonymous user<br>
     *         false - guest user
     * @see #isRegistered(Context)
     * @see #isAnonymous(Context)
     */
    public static boolean isUserIdentifiedByBackend(Context context) {
        // Reads only the locally stored flags and makes no network call. Both flags are written by
        // AuthenticationCallback after a successful login.
        return isRegistered(context) || isAnonymous(context);
    }

    /** @see #isUserIdentifiedByBackend(Context) */
    public static boolean isRegistered(Context context) {
        return GeneralPrefs.isRegistered(context);
    }

    /** @see #isUserIdentifiedByBackend(Context) */
    public static boolean isAnonymous(Context context) {
        return GeneralPrefs.isAnonymous(context);
    }
}
