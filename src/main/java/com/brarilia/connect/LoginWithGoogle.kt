/*
 * Signs a user in with a Google login token on the client's coroutine scope, running every step
 * inside guardExceptions while holding oauthMutex. It first gets a bearer token, either the
 * persisted one or one bootstrapped from a client-credentials token, then trades the login token
 * for a new token. The new token is saved and the profile and device are loaded. An app instance
 * is then reused or created before success is passed to onResult.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal fun ConnectClient.loginWithGoogle(
    onResult: (ConnectResponse<AuthResources>) -> Unit,
    loginToken: String,
    captcha: String? = null,
    otpHeaders: Map<String, String>,
) {
    launch {
        // Holding oauthMutex across the whole flow makes any other caller locking the same mutex
        // wait until this flow, including its token saves, has finished.
        oauthMutex.withLock {
            guardExceptions("loginWithGoogle", onResult) {
                // Reuse the stored token, otherwise register user and device to obtain a permanent one
                val bearerToken = tokenPersist.load()?.let {
                    "Bearer ${it.accessToken}"
                } ?: run {
                    // With nothing persisted, the temporary token is used only to create the user
                    // and device; saving the permanent token lets later calls skip this branch.
                    getTemporaryToken(
                        basicToken,
                        AuthorizationGrant(grantType = "client_credentials")
                    ).let { temporaryToken ->

                        "Bearer ${temporaryToken.accessToken}".let {
                            createUser(
                                it,
                                buildUserResource()
                            )
                            createDevice(
                                it,
                                buildDeviceResource(hwId)
                            )
                            getPermanentToken(
                                it,
                                AuthorizationGrant(
                                    grantType = "authorization_code",
                                    clientId = clientId,
                                )
                            ).let {
                                tokenPersist.save(it)
                                "Bearer ${it.accessToken}"
                            }
                        }

                    }
                }

                // The returned pair is destructured: the first part replaces the stored token and
                // the second is returned in AuthResources.
                val (googleToken, trustedToken) = getPermanentToken(
                    bearerToken,
                    AuthorizationGrant(
                        grantType = "gg_auth",
                        captcha = captcha,
                        token = loginToken,
                    ),
                    otpHeaders
                )
                tokenPersist.save(googleToken)
                val me = getMe()
                val device = getMyDevice()
                // Missing ids become empty strings; deviceId must be set here because the app
                // instance query below filters by it.
                userId = me.data?.id.orEmpty()
                deviceId = device.data?.id.orEmpty()
                val appInstances =
                    getAppInstances(
                        "app.service" to appService,
                        "device" to deviceId,
                    )
                // The first existing instance for this service and device is reused; otherwise one
                // is built from the profile and device.
                val appInstance =
                    if (appInstances.data.size != 0) AppInstanceResource(appInstances.data.first())
                    else createAppInstance(buildAppInstanceResource(me, device))

                onResult(
                    ConnectResponse.Success(
                        AuthResources(me, device, appInstance, trustedToken)
                    )
                )
            }
        }
    }
}
