package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.UserResource
import com.brarilia.connect.model.DeviceResource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

object ConnectClient {
    /**
     * Returns at once; the result arrives only through onResult, from a coroutine in GlobalScope.
     */
    fun loginWithCToken(onResult: (ConnectResponse<AuthResources>) -> Unit, loginToken: String) {
        GlobalScope.launch {
            // Serialises token work so two concurrent calls cannot both build a guest and
            // overwrite each other's saved token.
            oauthMutex.withLock {
                guardExceptions("loginWithCToken", onResult) {
                    // With no saved token, a guest is bootstrapped: a client_credentials token,
                    // then a user and a device, then an authorization_code token. The result is
                    // saved before the login-token exchange, so a later failure still leaves it
                    // stored.
                    var token = tokenPersist.load()
                    val authorization =
                        buildAuthorizationHeader(token ?: run {
                            // create new guest
                            // get guest token and set in headers
                            token = getTemporaryToken(
                                basicToken,
                                AuthorizationGrant(grantType = "client_credentials")
                            )
                            // This temporary header is used only for the guest setup calls below.
                            val tempAuthorization =
                                buildAuthorizationHeader(token)
                            // create guest resource
                            createUser(
                                authorizationHeader = tempAuthorization,
                                userResource = buildUserResource()
                            )
                            // register this device
                            val deviceResource = buildDeviceResource(hwId)
                            createDevice(
                                authorizationHeader = tempAuthorization,
                                deviceResource = deviceResource
                            )
                            // get token automatically via oauth 2.0
                            getPermanentToken(
                                authorizationHeader = tempAuthorization,
                                authorizationGrant = AuthorizationGrant(
                                    grantType = "authorization_code",
                                    clientId = clientId
                                )
                            )
                        }.apply { tokenPersist.save(this) }
                        )
                    // get token using the login token
                    val token2 = getPermanentToken(
                        authorizationHeader = authorization,
                        authorizationGrant = AuthorizationGrant(
                            grantType = "cktok_login",
                            clientId = clientId,
                            cktok = loginToken
                        )
                    )
                    // Replaces the saved token with the one obtained from the login token.
                    tokenPersist.save(token2)
                    // after this the account should be registered to the device, so query user and device
                    val userResponse = getMe() as UserResource
                    val deviceResponse = getMyDevice() as DeviceResource
                    // A missing id becomes an empty string, not null.
                    userId = userResponse.data?.id.orEmpty()
                    deviceId = deviceResponse.data?.id.orEmpty()
                    val appServiceId = appService
                    val getInstancesResponse =
                        getAppInstances(
                            "app.service" to appServiceId,
                            "device" to deviceId
                        ) as AppInstanceResourceArray

                    val appInstance = when {
                        // an existing instance is not reused; an empty resource is passed on
                        getInstancesResponse.data.isEmpty().not() ->
                            AppInstanceResource().also { getInstancesResponse.data.first() }
                        else ->
                            // create a new app instance
                            createAppInstance(
                                buildAppInstanceResource(userResponse, deviceResponse)
                            ) as AppInstanceResource
                    }

                    // Runs while oauthMutex is still held.
                    onResult(
                        ConnectResponse.Success(
                            AuthResources(
                                user = userResponse,
                                device = deviceResponse,
                                appInstance = appInstance
                            )
                        )
                    )
                }
            }
        }
    }
}
