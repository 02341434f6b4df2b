/*
 * Registers a user by email while holding the client's OAuth mutex. It first reuses a stored
 * token, or bootstraps one by creating an anonymous user and device under a temporary
 * client-credentials token. It then creates the email user, exchanges the credentials for a
 * password-grant token and saves it. Last, it resolves the device and finds or creates an app
 * instance for it. Success and every failure reach the caller only through onResult; the function
 * neither returns a value nor rethrows.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse

import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

/**
 * Register with email address, name and password. A new anonymous account will be created
 * if not existing.
 *
 * Parameters:
 * - [emailAddress]: The email address of the user
 * - [pwd]: The password of the user
 * - [name]: The display name of the user
 * - [onResult]: Receives the outcome
 *
 * Results:
 * - [ConnectResponse.Success]: The registered user, device and app instance
 * - [ConnectResponse.Error]: A failure result
 */
internal suspend fun ConnectClient.registerWithEmail(
    emailAddress: String,
    pwd: String,
    name: String,
    onResult: (ConnectResponse<AuthResources>) -> Unit,
) {
    // The mutex is held for the whole flow, so other code that locks oauthMutex cannot load or
    // save tokens partway through this sequence.
    oauthMutex.withLock {
        try {
            val authToken =
                tokenPersist.load()?.let { "Bearer ${it.accessToken}" }
                    ?: run {
                        // No token is stored, so the anonymous account is set up first. The user
                        // and device are created under the temporary token, which is then
                        // exchanged for a permanent token with clientId as the code. That token is
                        // saved before it is used.
                        val temporaryToken =
                            getTemporaryToken(
                                basicToken,
                                AuthorizationGrant(
                                    grantType = "client_credentials",
                                ),
                            )
                        val authToken = "Bearer ${temporaryToken.accessToken}"
                        createUser(authToken, buildUserResource())
                        createDevice(authToken, buildDeviceResource(hwId))
                        val permanentToken =
                            getPermanentToken(
                                authToken,
                                AuthorizationGrant(
                                    grantType = "authorization_code",
                                    code = clientId,
                                ),
                            )
                        // Commit token to storage
                        tokenPersist.save(permanentToken)
                        "Bearer ${permanentToken.accessToken}"
                    }
            // The email user is created under whichever bearer token was resolved above, stored or
            // freshly bootstrapped.
            val newUser = createUser(authToken, buildUserResource(emailAddress, pwd, name))
            // The password grant uses the new credentials, and saving it overwrites the token used
            // above.
            val permanentToken =
                getPermanentToken(
                    authToken,
                    AuthorizationGrant(
                        grantType = "password",
                        userName = emailAddress,
                        password = pwd,
                    ),
                )
            // Commit new token to storage
            tokenPersist.save(permanentToken)

            val device = getMyDevice()
            // A missing id falls back to an empty string, so the app-instance lookup below can run
            // with an empty device id.
            this.deviceId = device.data?.id ?: ""
            this.userId = newUser.data?.id ?: ""

            val appInstance =
                getAppInstances("app.service" to appService, "device" to this.deviceId)
                    .let {
                        // An empty lookup creates an instance from the new user and device;
                        // otherwise the first match is wrapped and reused.
                        if (it.data.isEmpty()) {
                            createAppInstance(buildAppInstanceResource(newUser, device))
                        } else {
                            AppInstanceResource().apply { data = it.data.first() }
                        }
                    }

            onResult(
                ConnectResponse.Success(
                    AuthResources(
                        user = newUser,
                        device = device,
                        appInstance = appInstance,
                    )
                )
            )
        } catch (e: HttpException) {
            // HTTP errors are translated by parseError. Any other exception is wrapped, logged and
            // reported with code "-1".
            onResult(parseError(e))
        } catch (e: Exception) {
            val connectException = wrapException(e, AuthResources::class)
            logger.error("guardExceptions", "fatal exception executing 'registerWithEmail'", connectException)
            onResult(
                ConnectResponse.Error(
                    "-1",
                    detail = "fatal exception executing 'registerWithEmail' $connectException",
                )
            )
        }
    }
}
