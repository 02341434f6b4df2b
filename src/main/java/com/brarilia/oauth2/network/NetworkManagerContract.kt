/*
 * Declares the OAuth network operations: tokens by refresh, e-mail, social login, autologin,
 * anonymous or temporary grants, reading and updating the user and device, trials and logout.
 * Every method returns nothing. Each reports through the NetworkResultListener passed last, which
 * gets either a JSON response or a Volley error.
 */
package com.brarilia.oauth2.network

import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.utils.OAuthApiUtils

import org.json.JSONException
import org.json.JSONObject

internal interface NetworkManagerContract {
    /**
     * Callers that omit clientId get OAuthApiUtils.OauthParams.CLIENT_ID_VALUE, and implementing
     * classes inherit this default but cannot restate it.
     */
    fun fetchRefreshAccessToken(refreshToken: String, clientId: String = OAuthApiUtils.OauthParams.CLIENT_ID_VALUE, networkResultListener: NetworkResultListener)
    /**
     * otp, trustedToken and captcha are nullable and may be left out, while isDeviceTrusted must
     * always be given.
     */
    fun fetchEmailLoginToken(authorization: String, userName: String, password: String, otp: String?, trustedToken: String?, isDeviceTrusted: Boolean, captcha: String?, networkResultListener: NetworkResultListener)
    fun fetchLoginWithFbOrGoogleToken(authorisation: String, authToken: String, trustedToken: String?, grantType: String, otp: String?, isDeviceTrusted: Boolean, networkResultListener: NetworkResultListener)
    fun fetchAutologinToken(authorization: String, customLoginToken: String, networkResultListener: NetworkResultListener)
    fun fetchMe(authorisation: String, networkResultListener: NetworkResultListener)
    fun fetchDevice(authorisation: String, networkResultListener: NetworkResultListener)
    fun createDevice(authorisation: String, device: Device, networkResultListener: NetworkResultListener)
    fun updateDevice(authorisation: String, deviceId: String, body: JSONObject, networkResultListener: NetworkResultListener)
    fun createAnonymousUser(authorisation: String, anonymousUser: User, networkResultListener: NetworkResultListener)
    fun updateMe(authorisation: String, json: JSONObject, networkResultListener: NetworkResultListener)
    /**
     * Takes the access and refresh tokens directly instead of an authorization value.
     */
    fun logout(accessToken: String, refreshToken: String, networkResultListener: NetworkResultListener)
    fun createTrial(authorization: String, type: String, id: String, networkResultListener: NetworkResultListener)
    fun fetchAnonymOauthToken(authorization: String, networkResultListener: NetworkResultListener)
    @Throws(JSONException::class)
    fun fetchTemporaryOauthToken(networkResultListener: NetworkResultListener)
}
