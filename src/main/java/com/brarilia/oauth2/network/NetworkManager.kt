/*
 * Sends the app's authenticated JSON calls to a REST backend through a shared Volley RequestQueue
 * and hands each reply or failure to a NetworkResultListener. init stores the queue, base URL and
 * client credentials and must run before any other call, because reading those lateinit properties
 * earlier throws. Nearly every public method picks an endpoint path and HTTP method and delegates
 * to executeRequest. executeRequest fills the body, stamps app metadata on it, attaches headers
 * and installs a parser that adds the HTTP status to the reply. The email and social login calls
 * instead queue an OtpAuthRequest directly, and both paths end in addToRequestQueue, which sets
 * the shared retry behaviour.
 */
package com.brarilia.oauth2.network

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.brarilia.common.authentication.oauth2.model.Partner
import com.brarilia.common.authentication.oauth2.network.CustomRetryPolicy
import com.brarilia.common.authentication.oauth2.network.login.OtpAuthRequest
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.DeviceEvent
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.gustavofao.jsonapi.JSONApiConverter
import com.gustavofao.jsonapi.Models.Resource
import com.google.gson.JsonSyntaxException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

/**
 * Singleton, so this state is shared by the whole process; calling init a second time replaces the
 * queue, base URL and credentials for every later call.
 */
object NetworkManager : NetworkManagerContract {

    internal const val TAG =  "NetworkManager"

    /**
     * Serialises the Resource arguments passed to executeRequest; only the four types registered
     * here are known to the converter.
     */
    private val apiConverter = JSONApiConverter(
        User::class.java,
        Device::class.java,
        DeviceEvent::class.java,
        Partner::class.java)

    // variables
    lateinit var requestQueue: RequestQueue
    /**
     * Prefix for every request URL. Endpoints are appended with no separator, so it has to end
     * with a slash: a base ending in "/api/" plus "me" gives ".../api/me".
     */
    lateinit var oeBaseUrl: String

    // fields
    private val LOGOUT_ENDPOINT = "logout"
    /**
     * Endpoint paths are relative and joined to oeBaseUrl in executeRequest; some calling methods
     * append an id or a query string to them.
     */
    private val TRANSACTIONS_ENDPOINT = "transactions"
    private val ME_ENDPOINT = "me"
    private val USERS_ENDPOINT = "users"
    private val DEVICES_ENDPOINT = "devices"
    private val DEVICE_EVENT_ENDPOINT = "device-events"
    private val APP_EVENTS = "app-events"
    private val FETCH_DEVICES_ENDPOINT = "my-device"
    private val LICENSE_ENDPOINT = "licenses"
    private val OAUTH_ENDPOINT = "oauth"
    private val APP_INSTANCES_ENDPOINT = "app-instances"
    lateinit var clientSecret: String
    lateinit var partnerId: String
    /**
     * Plain "partner/clientId:secret" string built in init. authorizationBasic below is its Base64
     * form with the "Basic " prefix, and the client-credential and refresh token calls sign with
     * it.
     */
    lateinit var basicValue: String
    lateinit var authorizationBasic: String

    /**
     * Must run once before any request method. It also derives the Basic credentials from
     * partnerId and clientSecret, so changing either of them later needs init to run again.
     */
    fun init(requestQueue: RequestQueue, oeBaseUrl: String, clientSecret: String, partnerId: String) {
        Log.d(TAG, "NetworkManager init")
        this.requestQueue = requestQueue
        this.oeBaseUrl = oeBaseUrl
        this.clientSecret = clientSecret
        this.partnerId = partnerId

        // With partner id p1, client id app and secret s, basicValue becomes "p1/app:s".
        basicValue = this.partnerId + "/" + OAuthApiUtils.OauthParams.CLIENT_ID_VALUE + ":" + this.clientSecret
        // NO_WRAP keeps the Base64 on one line, since a header value may not contain line breaks.
        // "p1/app:s" encodes to "cDEvYXBwOnM=", giving "Basic cDEvYXBwOnM=".
        authorizationBasic = "Basic " + Base64.encodeToString(basicValue.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
        // Starts the queue's dispatchers so that added requests are executed; Volley's start first
        // stops any dispatchers already running on this queue.
        requestQueue.start()
    }

    /**
     * Reads the current user's record with GET. The reply, with statusCode added by
     * executeRequest's parser, goes to executeOnSuccess, and any Volley error goes to
     * executeOnError.
     */
    override fun fetchMe(authorisation: String, networkResultListener: NetworkResultListener) {
        executeRequest(
                authorisation,
                endpoint = ME_ENDPOINT,
                method = Request.Method.GET,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Sends json as the PUT body. executeRequest adds package_name and app_version to this same
     * object, so the caller's JSONObject is changed.
     */
    override fun updateMe(authorisation: String, json: JSONObject, networkResultListener: NetworkResultListener) {
        executeRequest(
                authorisation,
                body = json,
                endpoint = ME_ENDPOINT,
                method = Request.Method.PUT,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * No device id is sent in the path; only the authorisation header distinguishes the caller.
     */
    override fun fetchDevice(authorisation: String, networkResultListener: NetworkResultListener) {
        executeRequest(
                authorisation,
                endpoint = FETCH_DEVICES_ENDPOINT,
                method = Request.Method.GET,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The device id goes into the path unescaped, so id 42 gives "devices/42".
     */
    override fun updateDevice(authorisation: String, deviceId: String, body: JSONObject, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "updateDevice deviceId $deviceId")
        executeRequest(
                authorisation,
                body = body,
                endpoint = "$DEVICES_ENDPOINT/$deviceId",
                method = Request.Method.PUT,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Passes the User as a resource, so executeRequest serialises it through apiConverter. A
     * JSONException there reaches executeOnError and no request is queued.
     */
    override fun createAnonymousUser(authorisation: String, anonymousUser: User, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "create anonymous user")
        executeRequest(
                authorisation,
                resource = anonymousUser,
                endpoint = USERS_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Uses the same resource path as createAnonymousUser, posting the Device to the devices
     * endpoint.
     */
    override fun createDevice(authorisation: String, device: Device, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "create device")
        executeRequest(
                authorisation,
                resource = device,
                endpoint = DEVICES_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The body is sent as given, plus the package_name and app_version fields that executeRequest
     * adds.
     */
    fun createAppInstance(authorisation: String, body: JSONObject, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "createAppInstance")
        executeRequest(
                authorisation,
                body = body,
                endpoint = APP_INSTANCES_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * filter is appended after "?" exactly as passed, so it must already be an encoded query
     * string: "a=1&b=2" gives "app-instances?a=1&b=2".
     */
    fun fetchAppInstance(authorisation: String, filter: String, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "fetchAppInstance")
        executeRequest(
                authorisation,
                endpoint = "$APP_INSTANCES_ENDPOINT?$filter",
                method = Request.Method.GET,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Sends body with PUT to the instance path built from id, in the same way as updateDevice.
     */
    fun updateAppInstance(authorisation: String, id: String, body: JSONObject, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "updateAppInstance")
        executeRequest(
                authorisation,
                body = body,
                endpoint = "$APP_INSTANCES_ENDPOINT/$id",
                method = Request.Method.PUT,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * DELETE carries no body, so executeRequest adds no metadata fields. An empty reply still
     * succeeds, because the parser turns it into an object holding only statusCode.
     */
    fun deleteAppInstance(authorisation: String, id: String, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "deleteAppInstance")
        executeRequest(
                authorisation,
                endpoint = "$APP_INSTANCES_ENDPOINT/$id",
                method = Request.Method.DELETE,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The trial body comes from JsonApiGenerator. Building it inside the try means a JSONException
     * from it is reported through executeOnError instead of being thrown to the caller.
     */
    override fun createTrial(authorization: String, type: String, id: String, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "createTrial for $id")
        try {
            executeRequest(
                    authorization,
                    body = JsonApiGenerator.generateTrialJson(id, type),
                    endpoint = LICENSE_ENDPOINT,
                    method = Request.Method.POST,
                    networkResultListener = Response.Listener<JSONObject> { response ->
                        networkResultListener.executeOnSuccess(response)
                    },
                    errorListener = Response.ErrorListener { error ->
                        networkResultListener.executeOnError(error)
                    }
            )
        } catch (e: JSONException) {
            // The listener receives a VolleyError wrapping the cause, and nothing is queued.
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
        }

    }

    /**
     * Client-credentials grant signed with authorizationBasic from init, so it needs no user
     * token.
     */
    override fun fetchTemporaryOauthToken(networkResultListener: NetworkResultListener) {
        Log.i(TAG, "Fetch temp auth token")
        val json = JSONObject()
        try {
            json.put("grant_type", "client_credentials")
        } catch (e: JSONException) {
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
            // Returns here so that a half-built body is never sent.
            return
        }
        executeRequest(authorizationBasic,
                body = json,
                endpoint = OAUTH_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The Authorization header is built from the access token by OAuthApiUtils, and both tokens
     * are also placed unescaped in the query string of this GET.
     */
    override fun logout(accessToken: String, refreshToken: String, networkResultListener: NetworkResultListener) {
        executeRequest(
                OAuthApiUtils.getAuthorisation(accessToken),
                endpoint = "$LOGOUT_ENDPOINT?accessToken=$accessToken&refresh_token=$refreshToken",
                method = Request.Method.GET,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Refresh grant, signed with the Basic credentials rather than a user token. clientId comes
     * from the caller, not from OauthParams.
     */
    override fun fetchRefreshAccessToken(refreshToken: String, clientId: String, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "fetchRefreshAccessToken")
        val json = JSONObject()
        try {
            json.put("grant_type", "refresh_token")
            json.put("client_id", clientId)
            json.put("refresh_token", refreshToken)
        } catch (e: JSONException) {
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
            return
        }
        executeRequest(authorizationBasic,
                body = json,
                endpoint = OAUTH_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Authorization-code grant using the caller's authorization and the fixed client id from
     * OauthParams; the body carries no code field.
     */
    override fun fetchAnonymOauthToken(authorization: String, networkResultListener: NetworkResultListener) {
        Log.d(TAG, "fetchAnonymOauthToken")

        val clientId = OAuthApiUtils.OauthParams.CLIENT_ID_VALUE
        val json = JSONObject()
        try {
            json.put("grant_type", "authorization_code")
            json.put("client_id", clientId)
        } catch (e: JSONException) {
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
            return
        }

        executeRequest(authorization,
                body = json,
                endpoint = OAUTH_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The customLoginToken is sent as the code field together with the "cktok_login" grant type.
     */
    override fun fetchAutologinToken(authorization: String, customLoginToken: String, networkResultListener: NetworkResultListener) {
        Log.d(TAG, "fetchAutologinToken")

        val json = JSONObject()
        try {
            json.put("client_id", OAuthApiUtils.OauthParams.CLIENT_ID_VALUE)
            json.put("code", customLoginToken)
            json.put("grant_type", "cktok_login")
        } catch (e: JSONException) {
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
            return
        }

        executeRequest(authorization,
                body = json,
                endpoint = OAUTH_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * Password grant. otp, the trust flag and trustedToken are handed to OtpAuthRequest rather
     * than placed in the body. This path skips executeRequest, so the metadata fields and the
     * statusCode parser defined in this file do not apply.
     */
    override fun fetchEmailLoginToken(authorization: String, userName: String, password: String, otp: String?, trustedToken: String?, isDeviceTrusted: Boolean, captcha: String?, networkResultListener: NetworkResultListener) {
        Log.d(TAG, "fetchEmailLoginToken, userName $userName")
        val json = JSONObject()
        try {
            json.put("username", userName)
            json.put("password", password)
            json.put("grant_type", "password")
            // TextUtils.isEmpty treats both null and "" as empty, so the captcha field is left out
            // unless a non-empty value is given.
            if (!TextUtils.isEmpty(captcha)) {
                json.put("captcha", captcha)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
            return
        }
        Log.d(TAG, "url=$OAUTH_ENDPOINT")

        // OtpAuthRequest receives the base URL and the endpoint separately. It is queued through
        // addToRequestQueue, so it shares the retry policy used by executeRequest calls.
        addToRequestQueue(OtpAuthRequest (
                authorization,
                otp,
                isDeviceTrusted,
                trustedToken,
                oeBaseUrl,
                OAUTH_ENDPOINT,
                json,
                Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        ))
    }

    /**
     * Follows the same OtpAuthRequest path as fetchEmailLoginToken, with the caller's grantType
     * and the provider token as the body.
     */
    override fun fetchLoginWithFbOrGoogleToken(authorisation: String, authToken: String, trustedToken: String?, grantType: String, otp: String?, isDeviceTrusted: Boolean, networkResultListener: NetworkResultListener) {
        Log.d(TAG, "fetchLoginWithFbOrGoogleToken")

        val json = JSONObject()
        try {
            json.put("grant_type", grantType)
            json.put("token", authToken)
        } catch (e: JSONException) {
            Log.e(TAG, "This should never happen", e)
            networkResultListener.executeOnError(VolleyError("Json Exception", e))
            return
        }

        addToRequestQueue(OtpAuthRequest (
                authorisation,
                otp,
                isDeviceTrusted,
                trustedToken,
                oeBaseUrl,
                OAUTH_ENDPOINT,
                json,
                Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        ))
    }

    /**
     * The transaction body is posted as given, plus the two metadata fields.
     */
    fun createTransaction(authorisation: String, transactionJson: JSONObject, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "createTransaction")
        executeRequest(
                authorisation,
                body = transactionJson,
                endpoint = TRANSACTIONS_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The DeviceEvent goes through the resource serialisation path, as in createDevice.
     */
    fun createDeviceEvent(authorisation: String, deviceEvent: DeviceEvent, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "createDeviceEvent")
        executeRequest(
                authorisation,
                resource = deviceEvent,
                endpoint = DEVICE_EVENT_ENDPOINT,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The event JSON is posted unchanged apart from the metadata fields.
     */
    fun createAppEvent(authorisation: String, eventJson: JSONObject, networkResultListener: NetworkResultListener) {
        Log.i(TAG, "createAppEvent")
        executeRequest(
                authorisation,
                body = eventJson,
                endpoint = APP_EVENTS,
                method = Request.Method.POST,
                networkResultListener = Response.Listener<JSONObject> { response ->
                    networkResultListener.executeOnSuccess(response)
                },
                errorListener = Response.ErrorListener { error ->
                    networkResultListener.executeOnError(error)
                }
        )
    }

    /**
     * The converter returns a JSON string, which is parsed back into a JSONObject for Volley. A
     * malformed string throws JSONException, which executeRequest catches.
     */
    private fun getRequestBodyForResource(resource: Resource, apiConverter: JSONApiConverter): JSONObject {
        val json = apiConverter.toJson(resource)
        return JSONObject(json)
    }

    /**
     * Shared request path. It chooses the body, adds metadata, builds the URL and a
     * JsonObjectRequest with custom headers and parsing, then queues it. A serialisation failure
     * is reported to errorListener before this method returns; every other outcome reaches the
     * listeners later, once Volley runs the request.
     */
    private fun executeRequest(
            authorization: String,
            resource: Resource? = null,
            body: JSONObject? = null,
            endpoint: String,
            method: Int,
            networkResultListener: Response.Listener<JSONObject>,
            errorListener: Response.ErrorListener) {

        Log.d(TAG, "##### executeRequest ######")
        // If both resource and body are given, the resource wins and body is ignored. If both are
        // null, the request is sent without a body.
        var jsonBody = body
        if (resource != null) {
            try {
                jsonBody = getRequestBodyForResource(resource, apiConverter)
            } catch (e: JSONException) {
                Log.e(TAG, "Can not build request body", e)
                errorListener.onErrorResponse(VolleyError("Json Exception", e))
                return
            }

        }

        // The ?. means only an existing body receives the two fields, so bodiless GET and DELETE
        // calls send none. put overwrites any package_name or app_version the caller had already
        // set.
        jsonBody?.put("package_name", OAuthApiUtils.appPackageName)
        jsonBody?.put("app_version", OAuthApiUtils.appVersionString)

        // Plain concatenation: a base ending in "/api/" and the endpoint "devices/42" give
        // ".../api/devices/42".
        val url = "$oeBaseUrl$endpoint"

        val volleyRequest = object : JsonObjectRequest(method, url, jsonBody,
                networkResultListener, errorListener) {
            // Volley calls this when sending the request. The headers come from OAuthApiUtils,
            // using the authorization captured by this executeRequest call.
            override fun getHeaders(): Map<String, String> {
                Log.d(TAG, "Url $oeBaseUrl$endpoint")
                return OAuthApiUtils.getCommonHeader(authorization, oeBaseUrl)
            }

            // Replaces JsonObjectRequest's parsing so that empty replies count as success and
            // every parsed object carries the HTTP status.
            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
                try {
                    // The charset is read from the Content-Type header, falling back to utf-8 when
                    // none is given. An illegal charset name raises IllegalCharsetNameException,
                    // which is caught below.
                    val jsonString: String =
                            String(response.data,
                                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))

                    // An empty body, as in a 204 reply, becomes an empty object instead of a parse
                    // error. A body that is a JSON array, or not JSON at all, throws
                    // JSONException.
                    val jsonObject = if (jsonString.length > 0) JSONObject(jsonString) else JSONObject()

                    // A statusCode already present in the server's JSON is kept. Otherwise a 201
                    // with an empty body, for example, yields {"statusCode":201}.
                    if (!jsonObject.has("statusCode")) {
                        jsonObject.put("statusCode", response.statusCode)
                    }

                    val newJsonString = jsonObject.toString()

                    // Serialises and parses the object again, so the listener receives a new
                    // instance. The cache entry is derived from the response headers.
                    return Response.success(JSONObject(newJsonString),
                            HttpHeaderParser.parseCacheHeaders(response))

                } catch (e: UnsupportedEncodingException) {
                    // Each parse failure becomes a ParseError, which Volley delivers to the
                    // errorListener instead of the success listener.
                    return Response.error(ParseError(e))
                } catch (je: JsonSyntaxException) {
                    return Response.error(ParseError(je))
                } catch (je: JSONException) {
                    return Response.error(ParseError(je))
                } catch (e: IllegalCharsetNameException) {
                    return Response.error(ParseError(e))
                }
            }
        }

        addToRequestQueue(volleyRequest)
    }

    /**
     * Every request, OtpAuthRequest included, passes through here, so all of them share one retry
     * setup.
     */
    private fun addToRequestQueue(request: JsonObjectRequest) {
        // The first argument is 10 * 400 = 4000, followed by CustomRetryPolicy.MAX_RETRIES and a
        // factor of 1.5f.
        request.setRetryPolicy(
                CustomRetryPolicy(10 * 400, CustomRetryPolicy.MAX_RETRIES,
                        1.5f))
        // With this set, Volley also retries 5xx server responses under the policy. A POST such as
        // createTransaction can therefore be sent more than once.
        request.setShouldRetryServerErrors(true)
        // Throws UninitializedPropertyAccessException if init has not run, since requestQueue is
        // lateinit.
        this.requestQueue.add(request)
    }

}
