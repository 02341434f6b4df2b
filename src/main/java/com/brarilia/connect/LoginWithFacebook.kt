/*
 * Signs a user in with a Facebook login token while holding the shared OAuth mutex. When no token
 * is saved, it first gets a client-credentials token, registers the user and device with it, and
 * saves a permanent token. It then exchanges the login token for a new token, saves it, loads the
 * user and device, and reuses or creates an app instance. The resulting AuthResources value is
 * returned from the block given to guardExceptions along with onResult.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.sync.withLock

suspend fun loginWithFacebook(
    onResult: (ConnectResponse<AuthResources>) -> Unit,
    loginToken: String,
    captcha: String = "",
    otpHeaders: Map<String, String> = emptyMap()
) {
    // Holding the mutex for the whole sequence stops other code that takes this mutex from reading
    // or replacing the saved token midway.
    ConnectClient.oauthMutex.withLock {
        ConnectClient.guardExceptions(
            AuthResources::class,
            "loginWithFacebook",
            onResult
        ) {
            val tokenHeader: String
            val storedToken = ConnectClient.tokenPersist.load()
            if (storedToken != null) {
                tokenHeader = "Bearer ${storedToken.accessToken}"
            } else {
                // No stored token yet: register user and device with a temporary token first
                val temporaryTokenHeader = "Bearer " + getTemporaryToken(
                    ConnectClient.basicToken,
                    AuthorizationGrant(grantType = "client_credentials")
                ).accessToken
                createUser(temporaryTokenHeader, ConnectClient.buildUserResource())
                createDevice(temporaryTokenHeader, ConnectClient.buildDeviceResource(ConnectClient.hwId))
                val permanentToken = getPermanentToken(
                    temporaryTokenHeader,
                    AuthorizationGrant(grantType = "authorization_code", code = ConnectClient.clientId)
                )
                // Saved at once, so a later call finds a stored token and skips registration.
                ConnectClient.tokenPersist.save(permanentToken)
                tokenHeader = "Bearer " + permanentToken.accessToken
            }
            // The fb_auth grant is sent with the stored or new token; captcha and otpHeaders
            // default to empty.
            val (token, trustedToken) = getPermanentToken(
                tokenHeader,
                AuthorizationGrant(grantType = "fb_auth", token = loginToken, captcha = captcha),
                otpHeaders
            )
            // Saved before getMe and getMyDevice, which take no header argument here.
            ConnectClient.tokenPersist.save(token)
            val me = getMe()
            val device = getMyDevice()
            // A missing id becomes an empty string, and that value then goes into the app instance
            // lookup.
            ConnectClient.userId = me.data?.id ?: ""
            ConnectClient.deviceId = device.data?.id ?: ""
            val appInstances = getAppInstances("app.service" to ConnectClient.appService, "device" to ConnectClient.deviceId)
            // When several instances match this service and device, the first is used; when none
            // match, one is built from me and device and created.
            val appInstance = if (appInstances.data.isNotEmpty()) {
                AppInstanceResource(appInstances.data.first())
            } else {
                val resource = ConnectClient.buildAppInstanceResource(me, device)
                createAppInstance(resource)
            }
            AuthResources(me, device, appInstance, trustedToken)
        }
    }
}
