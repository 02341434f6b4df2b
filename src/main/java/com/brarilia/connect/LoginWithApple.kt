/*
 * Signs a user in with an Apple login token while holding the shared OAuth mutex. If no OAuthToken
 * is stored, it first gets a temporary client-credentials token, creates a user and a device with
 * it, and exchanges it for a permanent token that it saves. The Apple grant's token then replaces
 * the saved one. Next the current user and device are fetched, their ids are stored on
 * ConnectClient, and an app instance for this device is reused or created. Every outcome reaches
 * the caller through onResult, as a Success carrying the resources or as an Error.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.OAuthToken

import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

internal suspend fun loginWithApple(
    onResult: (ConnectResponse<AuthResources>) -> Unit,
    loginToken: String?,
    captcha: String,
    redirectUri: String?,
    otpHeaders: Map<String, String>?
) {
    // Holding oauthMutex keeps the load, create and save of tokens from interleaving with other
    // code that locks the same mutex.
    ConnectClient.oauthMutex.withLock {
        try {
            // Any loaded value that is not an OAuthToken, including null, takes the bootstrap path
            // below.
            val authToken = when (val loadResult = ConnectClient.tokenPersist.load()) {
                is OAuthToken -> "Bearer ${loadResult.accessToken}"
                else -> {
                    // get the initial user access token
                    val clientGrant = AuthorizationGrant(
                        grantType = "client_credentials",
                    )
                    // The temporary token is used only for creating the user and device and for
                    // the exchange to a permanent token.
                    val tmpToken = "Bearer ${getTemporaryToken(ConnectClient.basicToken, clientGrant).accessToken}"
                    createUser(tmpToken, ConnectClient.buildUserResource())
                    createDevice(tmpToken, ConnectClient.buildDeviceResource(ConnectClient.hwId))

                    // get the permanent user access token
                    val authorizationCodeGrant = AuthorizationGrant(
                        grantType = "authorization_code",
                        clientId = ConnectClient.clientId
                    )
                    val authToken = getPermanentToken(tmpToken, authorizationCodeGrant)
                    // The permanent token is saved before the Apple grant, so it stays persisted
                    // even if the Apple login below fails.
                    ConnectClient.tokenPersist.save(authToken)
                    "Bearer ${authToken.accessToken}"
                }
            }

            //Apple login
            val appleLoginGrant = AuthorizationGrant(
                grantType = "apl_auth",
                token = loginToken,
                redirectUri = redirectUri,
                captcha = captcha
            )
            // This call returns a pair: the first token replaces the saved one, and the second is
            // returned to the caller as trustedToken.
            val appleLoginResult = getPermanentToken(authToken, appleLoginGrant, otpHeaders)
            ConnectClient.tokenPersist.save(appleLoginResult.first)
            val fingerToken = appleLoginResult.second

            val userResource = getMe()
            val deviceResource = getMyDevice()

            // A missing id is stored as an empty string, not null.
            ConnectClient.userId = userResource.data?.id ?: ""
            ConnectClient.deviceId = deviceResource.data?.id ?: ""

            // handle retrieving app instance
            val appInstancesResp = getAppInstances(
                "app.service" to ConnectClient.appService,
                "device" to ConnectClient.deviceId
            )
            // When several instances match, only the first one is reused.
            val appInstance = when {
                // an existing instance is reused
                appInstancesResp.data.isNotEmpty() -> AppInstanceResource(appInstancesResp.data.first())
                else -> createAppInstance(
                    ConnectClient.buildAppInstanceResource(userResource, deviceResource)
                )
            }

            onResult(ConnectResponse.Success(
                result = AuthResources(
                    user = userResource,
                    device = deviceResource,
                    appInstance = appInstance,
                    trustedToken = fingerToken
                )
            ))
        } catch (httpException: HttpException) {
            // HTTP failures are converted to a response by parseError and are not logged here.
            onResult(parseError(httpException))
        } catch (e: Exception) {
            val msg = "fatal exception executing 'loginWithApple'"
            val wrappedEx = wrapException(e = e, clazz = AuthResources::class)
            ConnectClient.logger.error(
                "guardExceptions",
                msg,
                wrappedEx)

            // Any other exception yields status "-1", with the message and the wrapped exception
            // in detail.
            onResult(ConnectResponse.Error(
                status = "-1",
                detail = "$msg $wrappedEx"
            ))
        }
    }
}
