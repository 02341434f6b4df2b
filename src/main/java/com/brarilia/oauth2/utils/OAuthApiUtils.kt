/*
 * Sets up the app's OAuth client and holds the helpers around it: request headers, parsing of
 * Volley errors, and the user and device payloads that anonymous registration sends.
 * initClientOauth is the entry point. It records app-wide values, initialises NetworkManager, and
 * then picks one of three paths: report success straight away when a refresh token is already
 * stored, migrate an old access token, or create an anonymous user and device through
 * OAuthController. The outcome reaches the caller through OauthInitListener. Token-age checks read
 * the JWT creation claim or an elapsed-realtime timestamp.
 */
package com.brarilia.oauth2.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.brarilia.common.authentication.oauth2.model.Partner
import com.brarilia.common.authentication.oauth2.utils.JwtUtility
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.common.utils.NetworkConnectionManager
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager

import de.greenrobot.event.EventBus

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

object OAuthApiUtils {
    const val TAG = "OAuthApiUtils"

    const val CREATE_ANONYM_TEMPORARY_TOKEN: String = "create_anonym_temp_token"
    const val CREATE_ANONYM_APP_INSTANCE: String = "create_anonym_app_instance"
    val CREATE_DEVICE: String = "create_device"
    const val CREATE_ANONYM_PERMANENT_TOKEN: String = "create_anonym_permanent_token"
    const val MIGRATE_OLD_ACCOUNT_CREATE_USER: String = "migrate_old_account_create_user"
    const val MIGRATE_OLD_ACCOUNT_CREATE_DEVICE: String = "migrate_old_account_create_device"
    const val MIGRATE_OLD_ACCOUNT_TOKEN_REFRESH: String = "migrate_old_account_token_refresh"
    const val MIGRATE_HARDWARE_ID: String = "migrate_hardware_id"

    private const val DEVICE_TYPE_TABLET: String = "tablet"
    private const val DEVICE_TYPE_PHONE: String = "phone"
    /**
     * Claim key in the refresh token's JWT body, holding the creation time in seconds;
     * getRefreshTokenCreationTimeMillis reads it.
     */
    private const val CREATION_TIMESTAMP: String = "cat"

    //Brarilia-otp header information
    const val X_BRARILIA_OTP: String = "X-Brarilia-Otp"
    private const val X_BRARILIA_OTP_REQUIRED: String = "required"
    private const val X_BRARILIA_PHONE: String = "X-Brarilia-Phone"

    //Browser trusted header information
    const val X_BRARILIA_OS: String = "X-Brarilia-Os"
    const val X_BRARILIA_BROWSER: String = "X-Brarilia-Browser"
    const val X_BRARILIA_BROWSER_TRUSTED: String = "X-Brarilia-Browser-Trusted"
    const val X_BRARILIA_TOKEN: String = "X-Brarilia-Token"

    /**
     * Fixed local lifetime added to the token's creation time: 60 days, which is 5,184,000,000 ms.
     */
    private val REFRESH_TOKEN_VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(60)

    /**
     * Both stay empty until initClientOauth fills them from the Context, so anything that reads
     * them before then gets "".
     */
    var appVersionString = ""
    var appPackageName = ""

    @JvmStatic
    fun getAuthorisation(token: String): String {
        // Builds the Authorization header value; for example, token "abc" gives "Bearer abc".
        return OauthParams.AUTHORISATION_BEARER + " " + token
    }

    /**
     * Always returns three strings in the order body, status, code. When the response has no body,
     * all three are the same "can not parse" placeholder. When the JSON fails to parse, the list
     * keeps whatever was set before the failure, so the body may be filled while status and code
     * stay "".
     */
    fun parseError(error: VolleyError): List<String> {
        var responseBody = ""
        var code = ""
        var status = ""
        try {
            if (error.networkResponse?.data != null) {
                val body = error.networkResponse.data
                responseBody = String(body, Charset.forName("utf-8"))
                Log.e(TAG, "parseError() headers ${error.networkResponse.headers}")
                Log.e(TAG, "parseError() networkResponse.statusCode ${error.networkResponse.statusCode}")
                Log.e(TAG, "parseError() responseBody $responseBody")
                val responseObject = JSONObject(responseBody)
                // Two error shapes are accepted. A JSON:API "errors" array gives its first
                // element's status and code; an empty array makes getJSONObject(0) throw, and that
                // ends in the JSONException catch. Otherwise the OAuth-style "error" becomes the
                // code and "error_description" becomes the status.
                if (responseObject.has("errors")) {
                    val array = responseObject.getJSONArray("errors")
                    val firstObject: JSONObject = array.getJSONObject(0)
                    status = firstObject.getString("status")
                    code = firstObject.getString("code")
                } else {
                    code = responseObject.getString("error")
                    status = responseObject.getString("error_description")
                }
            } else {
                Log.e(TAG, "Can not parse VolleyError response")
                return listOf("can not parse, empty", "can not parse, empty", "can not parse, empty")
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Can not parse VolleyError response ")
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Can not parse VolleyError response ")
        }
        return listOf(responseBody, status, code)
    }

    /**
     * Returns "" unless the OTP header is exactly "required" and a phone header is present (so also
     * for an error without a response, such as a timeout). Key and value matching is
     * case-sensitive map lookup.
     */
    fun parseOtpNumber(error: VolleyError): String? {
        var otpNumber: String? = ""
        val headers: Map<String, String> = error.networkResponse?.headers ?: return otpNumber
        if (headers.containsKey(X_BRARILIA_OTP) && headers[X_BRARILIA_OTP] == X_BRARILIA_OTP_REQUIRED) {
            if (headers.containsKey(X_BRARILIA_PHONE)) {
                otpNumber = headers[X_BRARILIA_PHONE]
            }
        }
        return otpNumber
    }

    @JvmStatic
    fun getCommonHeader(authorization: String, mainUrl: String): HashMap<String, String> {
        // Every request gets a bearer or other Authorization value, JSON in both directions, and a
        // Host taken from the URL.
        val map = HashMap<String, String>()
        map["Authorization"] = authorization
        map["Accept"] = "application/json"
        map["Content-Type"] = "application/json"
        // Uri.parse gives no host for a string without a scheme and authority, and then Host is
        // sent as an empty string.
        val host = Uri.parse(mainUrl).host
        map["Host"] = host ?: ""
        return map
    }

    /**
     * Consent is stamped with the current time when the anonymous user is built, so the user
     * counts as consenting at creation.
     */
    fun initAnonymousUser(context: Context): User {
        val user = User()
        user.partner = initPartner(context)
        user.country = DeviceInfo.getCountry(context)
        user.language = DeviceInfo.getLanguage(context)
        user.gdpr_consent = getConsentDate()
        return user
    }

    /**
     * Always formatted in UTC, where Z renders the offset as "+0000", with ASCII digits whatever
     * the device's locale. For example, 0 gives "1970-01-01T00:00:00+0000".
     */
    fun getConsentDate(consentDate: Long = System.currentTimeMillis()): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(consentDate))
    }

    fun initPartner(context: Context): Partner {
        val partner = Partner()
        partner.id = OAuthGeneralPrefs.getPartnerId(context)
        return partner
    }

    /**
     * The device payload mixes Build fields with DeviceInfo values; the partner comes from the
     * stored partner id, as it does for the user.
     */
    fun initDevice(context: Context, hardwareId: String): Device {
        val device = Device()
        device.partner = initPartner(context)
        device.hardwareId = hardwareId
        device.name = Build.MODEL
        device.os =
            "android"
        device.country = DeviceInfo.getCountry(context)

        // The manufacturer is cut to at most 30 characters, and a null manufacturer leaves brand
        // null.
        device.brand = DeviceInfo.getDeviceManufacturer()?.take(30)
        device.model = DeviceInfo.getDeviceModel()
        device.deviceType =
            if (DeviceInfo.isTablet(context)) DEVICE_TYPE_TABLET else DEVICE_TYPE_PHONE
        device.os_type = "mobile"
        device.os_version = Build.VERSION.RELEASE
        // The version code is sent as its decimal string, not the version name.
        device.appVersion = DeviceInfo.getVersionCode(context).toString()

        return device
    }

    /**
     * savedTime must come from SystemClock.elapsedRealtime (ms since boot), and expiresIn is in
     * seconds. If the clock reads at or below savedTime, as it can after a reboot, a refresh is
     * forced. Example: savedTime 10,000 and expiresIn 3,600 need a refresh once elapsed time
     * reaches 3,610,000.
     */
    fun isTokenNeedRefresh(savedTime: Long, expiresIn: Long): Boolean {
        val currentTimeStamp = SystemClock.elapsedRealtime()
        if (currentTimeStamp <= savedTime) {
            return true
        } else return currentTimeStamp >= savedTime + expiresIn * 1000
    }

    @JvmStatic
    fun hasRefreshTokenExpiredLocally(refreshToken: String): Boolean {
        // This compares the wall clock, not elapsed time, with the creation claim plus 60 days. A
        // token whose body cannot be decoded counts as created at the epoch, so it reports
        // expired.
        val hasExpired = System.currentTimeMillis() >= getRefreshTokenExpiryTimeMillis(refreshToken)
        Log.d(TAG, "hasRefreshTokenExpiredLocally? $hasExpired")
        return hasExpired
    }

    /**
     * Forwards the current OauthParams.CLIENT_ID_VALUE as the client id, so the value set by an
     * earlier call, or the "mobile" default, stays in use. Default arguments are evaluated at each
     * call: an old access token is generated and a request queue is fetched even when the
     * stored-token path does not need them.
     */
    @JvmStatic
    fun initClientOauth(
        context: Context,
        isUserAlreadyRegistered: Boolean,
        clientSecret: String,
        partner: String,
        appAcronym: String,
        dataHolder: OAuthDataHolder,
        oldAccessToken: String = AccessTokenUtil.generateToken(context, appAcronym),
        requestQueue: RequestQueue = getDefaultRequestQueue(context),
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener? = defaultTokenListener,
        userCreationListener: UserCreationListener? = defaultUserListener,
        deviceCreationListener: DeviceCreationListener? = defaultDeviceListener,
        migrationListener: OAuthMigrationListener? = getDefaultMigrationListener(oauthInitListener),
    ) {
        initClientOauth(
            context,
            isUserAlreadyRegistered,
            clientSecret,
            OauthParams.CLIENT_ID_VALUE,
            partner,
            appAcronym,
            dataHolder,
            oldAccessToken,
            requestQueue,
            oauthInitListener,
            refreshTokenListener,
            userCreationListener,
            deviceCreationListener,
            migrationListener,
        )
    }

    @JvmStatic
    fun initClientOauth(
        context: Context,
        isUserAlreadyRegistered: Boolean,
        clientSecret: String,
        clientId: String,
        partner: String,
        appAcronym: String,
        dataHolder: OAuthDataHolder,
        oldAccessToken: String = AccessTokenUtil.generateToken(context, appAcronym),
        requestQueue: RequestQueue = getDefaultRequestQueue(context),
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener? = defaultTokenListener,
        userCreationListener: UserCreationListener? = defaultUserListener,
        deviceCreationListener: DeviceCreationListener? = defaultDeviceListener,
        migrationListener: OAuthMigrationListener? = getDefaultMigrationListener(oauthInitListener),
    ) {
        Log.d(TAG, "### init client OAUTH ###")
        Log.d(
            TAG,
            "isUserAlreadyRegistered=${isUserAlreadyRegistered}, clientId=$clientId, partner=$partner, appAcronym=$appAcronym"
        )
        // These app-wide fields and NetworkManager must be set before any OAuthController request
        // is made below, because the controllers send through that shared setup.
        appVersionString = com.brarilia.common.utils.DeviceInfo.getApplicationVersion(context)
        appPackageName = context.packageName
        // Writes the shared client id that later requests and the other overload read.
        OauthParams.CLIENT_ID_VALUE = clientId
        NetworkManager.init(
            requestQueue,
            Backend.REST_BACKEND_URL,
            clientSecret,
            partner
        )

        val hardwareId = HardwareId.get(context)
        Log.d(TAG, "init oAuth with hardwareId $hardwareId")


        // Without connectivity nothing else runs and the listener gets onInitError with a null
        // error.
        if (NetworkConnectionManager.hasNetworkConnectivity(context)) {
            // The stored refresh token decides the path. A null or empty token leads to migration
            // when the user was registered before, and to anonymous creation otherwise. Any other
            // token reports success with no network call, because expiry is checked only on a
            // later backend request.
            if (dataHolder.refreshToken.isNullOrEmpty()) {
                if (isUserAlreadyRegistered) {
                    //we need to migrate old token
                    Log.d(TAG, "###### we need to migrate old token")
                    oAuthMigration(
                        oldAccessToken,
                        isUserAlreadyRegistered,
                        hardwareId,
                        dataHolder,
                        refreshTokenListener,
                        migrationListener
                    )
                } else {
                    //no old token present
                    Log.e(TAG, "@@@@@@@ we need to init oauth")
                    initOauth(
                        context,
                        appAcronym,
                        hardwareId,
                        dataHolder,
                        oauthInitListener,
                        refreshTokenListener,
                        userCreationListener,
                        deviceCreationListener
                    )
                }
            } else {
                //new oauth is already done
                Log.d(
                    TAG,
                    "###### new oauth is done! we will check if token needs to be refreshed first time a call to backend its done"
                )
                oauthInitListener.onInitSuccess()

            }
        } else {
            oauthInitListener.onInitError(null)
        }
    }

    @JvmStatic
    fun logout(accessToken: String, refreshToken: String, dataHolder: OAuthDataHolder, listener: NetworkResultListener? = null) {
        Log.d(TAG, "logout")

        // The wrapper only logs and forwards; with no listener, the logout result is dropped after
        // logging.
        OAuthController(dataHolder).logout(
            accessToken,
            refreshToken,
            object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    Log.d(TAG, "logout executeOnSuccess")
                    listener?.executeOnSuccess(response)
                }

                override fun executeOnError(error: VolleyError) {
                    Log.e(TAG, "logout executeOnError: $error")
                    listener?.executeOnError(error)
                }
            })
    }

    /**
     * Posts OAuthRefreshTokenExpiredEvent on the default EventBus for only two cases: HTTP 400
     * with code invalid_client, or HTTP 401 with code invalidated_token.
     */
    @JvmStatic
    fun broadcastIfRefreshTokenExpired(error: VolleyError) {
        // Index 2 is the code from parseError. For an OAuth-style body it is the "error" field;
        // with no body it is the placeholder, which matches neither case.
        val code = parseError(error)[2]
        // An error without a response, such as a timeout, has a null status code, and nothing is
        // posted.
        val errorStatusCode = error.networkResponse?.statusCode
        if ((errorStatusCode == 400 && code == "invalid_client") ||
            (errorStatusCode == 401 && code == "invalidated_token")
        ) {
            Log.e(TAG, "broadcastRefreshTokenExpiredEvent errorStatusCode: $errorStatusCode")
            EventBus.getDefault().post(OAuthRefreshTokenExpiredEvent())
        }
    }

    /**
     * Holds the shared request keys and values for OAuth and JSON:API bodies. TYPE and TRIAL_TYPE
     * share the value "type".
     */
    object OauthParams {
        /**
         * Mutable and global: initClientOauth overwrites it on every call, and each later reader
         * sees the latest value.
         */
        var CLIENT_ID_VALUE = "mobile"

        const val APP = "app"
        const val AUTHORISATION_BEARER = "Bearer"
        const val TYPE = "type"
        const val DATA = "data"
        const val META = "meta"
        const val ATTRIBUTES = "attributes"
        const val ID = "id"

        const val FB_GRANT_TYPE = "fb_auth"
        const val GOOGLE_GRANT_TYPE = "gg_auth"
        const val AUTHORISATION_CODE_GRANT_TYPE = "authorization_code"
        const val CLIENT_CREDENTIALS_GRANT_TYPE = "client_credentials"

        const val ACCESS_TOKEN_KEY = "access_token"
        const val ORDER_ID = "order_id"
        const val PAYMENT_GATEWAY = "payment_gateway"
        const val TRUSTED_TOKEN_KEY = "trusted_token_key"
        const val REFRESH_TOKEN_KEY = "refresh_token"
        const val CLIENT_ID_KEY = "client_id"
        const val GRANT_TYPE_KEY = "grant_type"
        const val CAPTCHA = "captcha"
        const val DOWNLOAD_SOURCE = "download_source"
        const val COUNTRY = "country"
        const val LICENSE = "license"
        const val THIRD_PARTY_DETAILS = "third_party_details"
        const val APP_INSTANCE = "app-instance"
        const val HARDWARE_ID = "hardware_id"
        const val CKTOK_LOGIN = "cktok_login"
        const val CKTOK_LOGIN_CODE = "code"
        const val EVENT_TYPE = "event_type"
        const val PARAMETERS = "parameters"
        const val RUNTIME = "runtime"
        const val SERVICE = "service"
        const val SUBSCRIPTION = "subscription"
        const val SEND_EMAIL = "send_email"
        const val DEVICE = "device"
        const val SEND_VERIFY_EMAIL = "send_verify_email"
        const val EXPIRES_IN = "expires_in"
        const val TOKEN = "token"
        const val CURRENCY = "currency"
        const val PRICE = "price"
        const val GDPR_CONSENT = "gdpr_consent"
        const val RELATIONSHIPS = "relationships"
        const val APP_VERSION = "app_version"
        const val TYPE_LICENSES = "licenses"
        const val TYPE_DEVICES = "devices"
        const val PURCHASE_ID = "purchase_id"
        const val PURCHASE_TYPE = "purchase_type"

        const val NAME = "name"
        const val REG_ID = "reg_id"
        const val PASSWORD = "password"
        const val EMAIL = "email"
        const val USERNAME = "username"
        const val SUBSCRIPTION_TYPE = "subscription_type"
        const val TRIAL_TYPE = "type"
        const val AGENT_VERSION = "agent_version"
        const val OS_VERSION = "os_version"
        const val STATE = "state"
        const val STATE_ACTIVE = "active"
        const val PACKAGE_NAME = "package_name"
        const val USER = "user"
    }

    private fun getRefreshTokenExpiryTimeMillis(refreshToken: String): Long {
        // A body that cannot be decoded gives a creation time of 0, which puts expiry 60 days
        // after the epoch.
        val creationTimeMillis = getRefreshTokenCreationTimeMillis(refreshToken) ?: 0L
        val expTime = creationTimeMillis + REFRESH_TOKEN_VALIDITY_MILLIS
        Log.d(TAG, "getRefreshTokenExpiryTimeMillis: $expTime")
        return expTime
    }

    private fun getRefreshTokenCreationTimeMillis(refreshToken: String): Long? {
        val tokenBodyJson = JwtUtility.decodeJwtBody(refreshToken)
        return tokenBodyJson?.let {
            // The claim is read as a double and truncated to whole seconds before the change to
            // ms; for example, 1000.9 becomes 1000 s, which is 1,000,000 ms.
            val catcInSeconds = it.getDouble(CREATION_TIMESTAMP).toLong()
            val catInMillis = TimeUnit.SECONDS.toMillis(catcInSeconds)
            // The formatted date is only for the log and uses the device's locale and time zone.
            Log.d(
                TAG, "getRefreshTokenCreationTimeMillis: ${
                    SimpleDateFormat(
                        "MMM dd,yyyy HH:mm",
                        Locale.getDefault()
                    ).format(Date(catInMillis))
                }"
            )
            catInMillis
        }
    }

    /**
     * Hands the old access token and hardware id to a controller built with the refresh listener;
     * the migration listener reports the result.
     */
    private fun oAuthMigration(
        authToken: String,
        isUserRegistered: Boolean,
        hardwareId: String?,
        dataHolder: OAuthDataHolder,
        refreshTokenListener: RefreshTokenListener?,
        migrationListener: OAuthMigrationListener?
    ) {
        Log.d(TAG, "migrateAuthToken")
        OAuthController(dataHolder, refreshTokenListener).oAuthMigration(
            authToken,
            isUserRegistered,
            hardwareId,
            migrationListener
        )
    }

    /**
     * Builds fresh anonymous user and device payloads and passes them to the controller, which
     * creates them and reports to the given listeners.
     */
    private fun initOauth(
        context: Context,
        appAcronym: String?,
        hardwareId: String,
        dataHolder: OAuthDataHolder,
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener?,
        userCreationListener: UserCreationListener?,
        deviceCreationListener: DeviceCreationListener?,
    ) {
        Log.d(
            TAG,
            "initOauth - here we create an anonymous user, device and app_instance"
        )
        val user = initAnonymousUser(context)
        val device = initDevice(context, hardwareId)
        OAuthController(dataHolder, refreshTokenListener).initOAuth(
            user,
            device,
            appAcronym,
            oauthInitListener,
            userCreationListener,
            deviceCreationListener
        )
    }

    /**
     * Used only when the caller passes no request queue.
     */
    private fun getDefaultRequestQueue(context: Context): RequestQueue = OeRequestQueue.getInstance(context)

    /**
     * Maps each migration callback onto the matching init callback, and keeps the error type
     * string when one is given.
     */
    private fun getDefaultMigrationListener(oAuthInitListener: OauthInitListener): OAuthMigrationListener = object : OAuthMigrationListener {
        override fun oauthMigrationListenerSuccess(oAuthToken: String) {
            oAuthInitListener.onInitSuccess()
        }

        override fun oauthMigrationListenerError(error: VolleyError?) {
            oAuthInitListener.onInitError(error)
        }

        override fun oauthMigrationListenerError(error: VolleyError, type: String) {
            oAuthInitListener.onInitError(error, type)
        }
    }

    /**
     * The default listeners below only log. Errors are split with parseError into body, status and
     * code for the log line, and a null error is ignored.
     */
    private val defaultTokenListener: RefreshTokenListener = object :
        RefreshTokenListener {
        override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
            Log.d(TAG, "onRefreshTokenSuccess ")
        }

        override fun onRefreshTokenError(error: VolleyError?) {
            if (error != null) {
                val parseError = parseError(error)
                val responseBody = parseError[0]
                val status = parseError[1]
                val code = parseError[2]
                Log.e(
                    TAG,
                    "onRefreshTokenError status $status code $code responseBody$responseBody"
                )
            }
        }
    }

    private val defaultUserListener: com.brarilia.oauth2.model.listener.UserCreationListener = object :
        UserCreationListener {
        override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
            Log.d(TAG, "onUserCreationSuccess ")
        }

        override fun onUserCreationError(error: VolleyError?) {
            if (error != null) {
                val parseError = parseError(error)
                val responseBody = parseError[0]
                val status = parseError[1]
                val code = parseError[2]
                Log.e(
                    TAG,
                    "onUserCreationError status $status code $code responseBody$responseBody"
                )
            }
        }
    }

    private val defaultDeviceListener: com.brarilia.oauth2.model.listener.DeviceCreationListener =
        object :
            DeviceCreationListener {
            override fun onDeviceCreationSuccess() {
                Log.d(TAG, "onDeviceCreationSuccess ")
            }

            override fun onDeviceCreationError(error: VolleyError?) {
                if (error != null) {
                    val parseError = parseError(error)
                    val responseBody = parseError[0]
                    val status = parseError[1]
                    val code = parseError[2]
                    Log.e(
                        TAG,
                        "onDeviceCreationError status $status code $code responseBody$responseBody"
                    )
                }
            }
        }
}
