/*
 * Logs a user in with email and password while holding the shared OAuth mutex, and reports the
 * result through onResult. If no token is stored, it first gets a temporary client-credentials
 * token, registers a user and device with it, and exchanges it for a stored authorization-code
 * token. That token then authorizes the password grant, after which the user, device and app
 * instance are resolved.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.sync.withLock

internal suspend fun loginWithEmail(
        onResult: (result: ConnectResponse<AuthResources>) -> Unit,
        email: String,
		pwd: String,
        captcha: String?,
		otpHeaders: Map<String, String>?
) {
		// Callers that lock the same mutex cannot bootstrap or save tokens at the same time.
		ConnectClient.oauthMutex.withLock {
				ConnectClient.guardExceptions("loginWithEmail", onResult) {

						// The bootstrap block runs only when tokenPersist.load() returns null, and
						// the token it saves becomes token.
						val token = ConnectClient.tokenPersist.load() ?: run {

								// authorize as client using client credentials
								val basicToken = ConnectClient.basicToken

								val clientCredentialsGrant = AuthorizationGrant(
										"client_credentials"
								)

								val response = getTemporaryToken(basicToken, clientCredentialsGrant)

								val temporaryTokenHeader = "Bearer ${response.accessToken}"

								createUser(temporaryTokenHeader, ConnectClient.buildUserResource())
								createDevice(temporaryTokenHeader, ConnectClient.buildDeviceResource(ConnectClient.hwId))

								// authorize as client using authorization code grant
								// for later login actions
								val authorizationCodeGrant = AuthorizationGrant(
										"authorization_code",
										ConnectClient.clientId
								)

								getPermanentToken(temporaryTokenHeader, authorizationCodeGrant).also { ConnectClient.tokenPersist.save(it) }
						}

						val tokenHeader = "Bearer ${token.accessToken}"

						val emailGrant = AuthorizationGrant(
								"password",
								userName = email,
								password = pwd,
								captcha = captcha
						)

						// The first element replaces the stored token, and the second is returned
						// in AuthResources.
						val (passwordToken, trustedToken) = getPermanentToken(tokenHeader, emailGrant, otpHeaders).also {
								ConnectClient.tokenPersist.save(it.first)
						}

						val user = getMe()
						val device = getMyDevice()

						// A missing id is stored as an empty string, not as null.
						ConnectClient.userId = user.data?.id ?: ""
						ConnectClient.deviceId = device.data?.id ?: ""

						// look up the app instance of this device for the app service
						val instances = getAppInstances(
								"app.service" to ConnectClient.appService,
								"device" to ConnectClient.deviceId
						)

						val appInstance = if (instances.data.isNotEmpty()) {
								// reuse the first existing app instance
								AppInstanceResource(instances.data.first())
						} else {
								createAppInstance(ConnectClient.buildAppInstanceResource(user, device))
						}

						// Success is reported only after every earlier call has returned.
						onResult(ConnectResponse.Success(AuthResources(user, device, appInstance, trustedToken)))
				}
		}
}
