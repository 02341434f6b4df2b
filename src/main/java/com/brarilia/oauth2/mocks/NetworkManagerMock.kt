/*
 * Implements NetworkManagerContract without any network traffic, for code that takes the contract
 * in place of the real manager. Four methods answer at once, on the caller's thread.
 * Anonymous-user and device creation reply with an empty JSONObject, the anonymous-token fetch
 * replies with anonymousToken, and the temporary-token fetch replies with an object holding only
 * access_token. Every other method returns without touching its listener, so no success or error
 * callback arrives from them.
 */
package com.brarilia.oauth2.mocks

import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.network.NetworkManagerContract
import org.json.JSONObject

class NetworkManagerMock : NetworkManagerContract{
    /**
     * Set this before fetchAnonymOauthToken to choose what it delivers. It defaults to an empty
     * object, and each call passes this same instance.
     */
    var anonymousToken = JSONObject()
    override fun createAnonymousUser(authorisation: String, anonymousUser: User, networkResultListener: NetworkResultListener) {
        networkResultListener.executeOnSuccess(JSONObject())
    }

    override fun createDevice(authorisation: String, device: Device, networkResultListener: NetworkResultListener) {
        networkResultListener.executeOnSuccess(JSONObject())
    }

    /**
     * Returns without calling the listener, like the other bodyless methods below.
     */
    override fun createTrial(authorization: String, type: String, id: String, networkResultListener: NetworkResultListener) {

    }

    override fun fetchAnonymOauthToken(authorization: String, networkResultListener: NetworkResultListener) {
        networkResultListener.executeOnSuccess(anonymousToken)
    }

    override fun fetchAutologinToken(authorization: String, customLoginToken: String, networkResultListener: NetworkResultListener) {
    }

    override fun fetchDevice(authorisation: String, networkResultListener: NetworkResultListener) {
    }

    override fun fetchEmailLoginToken(authorization: String, userName: String, password: String, otp: String?, trustedToken: String?, isDeviceTrusted: Boolean, captcha: String?, networkResultListener: NetworkResultListener) {
    }

    override fun fetchLoginWithFbOrGoogleToken(authorisation: String, authToken: String, trustedToken: String?, grantType: String, otp: String?, isDeviceTrusted: Boolean, networkResultListener: NetworkResultListener) {
    }

    override fun fetchMe(authorisation: String, networkResultListener: NetworkResultListener) {
    }

    override fun fetchRefreshAccessToken(refreshToken: String, clientId: String, networkResultListener: NetworkResultListener) {
    }

    override fun fetchTemporaryOauthToken(networkResultListener: NetworkResultListener) {
            // A new object is built on each call, so changes a listener makes to it do not carry
            // over to later calls.
            val jsonObject = JSONObject()
            jsonObject.put("access_token", "temporaryToken")
            networkResultListener.executeOnSuccess(jsonObject)
    }

    override fun logout(accessToken: String, refreshToken: String, networkResultListener: NetworkResultListener) {
    }

    override fun updateDevice(authorisation: String, deviceId: String, body: JSONObject, networkResultListener: NetworkResultListener) {
    }

    override fun updateMe(authorisation: String, json: JSONObject, networkResultListener: NetworkResultListener) {
    }
}
