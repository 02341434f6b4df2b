package com.brarilia.oauth2.controller

import android.net.Uri
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.OAuthApiUtils
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * The library's entry point for one data holder: sign-up, migration, login, register, logout and
 * app instances, handed to the controller that does each. refreshTokenListener hears of every
 * token refresh this controller makes.
 */
class OAuthController(
    private val dataHolder: OAuthDataHolder,
    private val refreshTokenListener: RefreshTokenListener? = null
) {

    private val TAG = "OAuthController"

    /**
     * Anonymous sign-up: temporary token, user, device, permanent anonymous token, app instance.
     */
    fun initOAuth(
        anonymousUser: User,
        device: Device,
        appAcronym: String?,
        oauthInitListener: OauthInitListener,
        userCreationListener: UserCreationListener?,
        deviceCreationListener: DeviceCreationListener?
    ) {
        Log.d(TAG, "initOAuth")
        AnonymousController(
            anonymousUser,
            device,
            appAcronym,
            userCreationListener,
            deviceCreationListener,
            dataHolder,
            oauthInitListener
        ).createTemporaryOauthToken()
    }

    /**
     * Moves a legacy account to OAuth: authToken is exchanged as a refresh token.
     */
    fun oAuthMigration(
        authToken: String,
        isUserRegistered: Boolean,
        hardwareId: String?,
        migrationListener: OAuthMigrationListener?
    ) {
        Log.d(TAG, "oAuthMigration")
        MigrationController().migrateOldAccountToOauth(authToken, isUserRegistered, hardwareId, dataHolder, migrationListener)
    }

    fun logout(accessToken: String, refreshToken: String, listener: NetworkResultListener) {
        LoginController(dataHolder).logout(accessToken, refreshToken, listener)
    }

    fun loginEmail(
        email: String,
        password: String,
        otp: String?,
        isDeviceTrusted: Boolean,
        captchaToken: String?,
        isDeviceTablet: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener,
        trustedTokenListener: TrustedTokenListener? = null
    ) {
        LoginController(dataHolder, isDeviceTablet).loginWithEmailPassword(
            email,
            password,
            otp,
            isDeviceTrusted,
            captchaToken,
            authenticationListener,
            userCreationListener,
            trustedTokenListener
        )
    }

    /**
     * grantType is OAuthApiUtils.OauthParams.FB_GRANT_TYPE or GOOGLE_GRANT_TYPE.
     */
    fun loginWithFbOrGoogle(
        authToken: String,
        grantType: String,
        otp: String?,
        isDeviceTrusted: Boolean,
        isDeviceTablet: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener,
        trustedTokenListener: TrustedTokenListener? = null
    ) {
        LoginController(dataHolder, isDeviceTablet).loginWithFbOrGoogle(
            authToken,
            grantType,
            otp,
            isDeviceTrusted,
            authenticationListener,
            userCreationListener,
            trustedTokenListener
        )
    }

    /**
     * Creates the user from anonymousUser with email and password, then logs in with them.
     */
    fun register(
        email: String,
        password: String,
        anonymousUser: User,
        isDeviceTablet: Boolean,
        authenticationListener: AuthenticationListener,
        userCreationListener: UserCreationListener
    ) {
        RegisterController(
            anonymousUser,
            email,
            password,
            authenticationListener,
            userCreationListener,
            dataHolder,
            isDeviceTablet
        ).register(anonymousUser)
    }

    /**
     * Marks the app instance active ("active ping").
     */
    fun updateAppInstanceState(appInstanceId: String, listener: AppInstanceUpdateListener) {
        Log.d(TAG, "updateAppInstanceState $appInstanceId")
        withAccessToken({ listener.onUpdateError() }) { accessToken ->
            NetworkManager.updateAppInstance(
                OAuthApiUtils.getAuthorisation(accessToken),
                appInstanceId,
                JsonApiGenerator.getUpdateAppInstanceStateJson(appInstanceId, OAuthApiUtils.OauthParams.STATE_ACTIVE),
                object : NetworkResultListener {
                    override fun executeOnSuccess(response: JSONObject) {
                        listener.onUpdateSuccess()
                    }

                    override fun executeOnError(error: VolleyError) {
                        Log.e(TAG, "updateAppInstanceState executeOnError ${OAuthApiUtils.parseError(error)[0]}")
                        listener.onUpdateError()
                    }
                })
        }
    }

    /**
     * Lists the app instances of appAcronym and appService, narrowed to deviceId and userId when
     * given. listener gets the JSON:API document.
     */
    fun fetchAppInstances(
        appAcronym: String,
        appService: String,
        deviceId: String?,
        listener: NetworkResultListener,
        userId: String?
    ) {
        Log.d(TAG, "fetchAppInstances $appAcronym $appService")
        withAccessToken({ listener.executeOnError(it ?: VolleyError("Token refresh failed")) }) { accessToken ->
            val filter = Uri.Builder().apply {
                appendQueryParameter("filter[app]", appAcronym)
                appendQueryParameter("filter[app.service]", appService)
                deviceId?.let { appendQueryParameter("filter[device]", it) }
                userId?.let { appendQueryParameter("filter[user]", it) }
            }.build().encodedQuery ?: ""
            NetworkManager.fetchAppInstance(OAuthApiUtils.getAuthorisation(accessToken), filter, listener)
        }
    }

    /**
     * Exchanges the refresh token for new tokens, saved in dataHolder; listener and
     * refreshTokenListener hear the outcome. A refresh token past its 60 days is not sent:
     * OAuthRefreshTokenExpiredEvent is posted and the refresh fails with a null error. A refresh
     * that the server refuses as expired posts the event too.
     */
    fun refreshToken(listener: RefreshTokenListener? = null) {
        Log.d(TAG, "refreshToken")
        val listeners = listOfNotNull(refreshTokenListener, listener)
        val resultListener = object : RefreshTokenListener {
            override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
                listeners.forEach { it.onRefreshTokenSuccess(dataHolder) }
            }

            override fun onRefreshTokenError(error: VolleyError?) {
                error?.let { OAuthApiUtils.broadcastIfRefreshTokenExpired(it) }
                listeners.forEach { it.onRefreshTokenError(error) }
            }
        }
        val refreshToken = dataHolder.refreshToken ?: ""
        if (OAuthApiUtils.hasRefreshTokenExpiredLocally(refreshToken)) {
            EventBus.getDefault().post(OAuthRefreshTokenExpiredEvent())
            resultListener.onRefreshTokenError(null)
            return
        }
        // A holder with a permanent token belongs to a registered user.
        MigrationController().migrateAccessToken(
            refreshToken,
            dataHolder.permanentAccessToken.isNotEmpty(),
            dataHolder,
            resultListener
        )
    }

    /**
     * Hands block the token to call with, the permanent one or else the anonymous one, after
     * refreshing it when it has expired. A failed refresh goes to onError instead.
     */
    private fun withAccessToken(onError: (VolleyError?) -> Unit, block: (String) -> Unit) {
        if (!OAuthApiUtils.isTokenNeedRefresh(dataHolder.savedDate, dataHolder.expirationDate)) {
            block(getAccessToken())
            return
        }
        refreshToken(object : RefreshTokenListener {
            override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
                block(getAccessToken())
            }

            override fun onRefreshTokenError(error: VolleyError?) {
                onError(error)
            }
        })
    }

    private fun getAccessToken(): String =
        if (dataHolder.permanentAccessToken.isEmpty()) dataHolder.anonymousAccessToken else dataHolder.permanentAccessToken
}
