/*
 * Registers an anonymous user: a client-credentials token creates a user and device, whose ids go
 * on ConnectClient, then a permanent token is saved and an app instance built from both resources
 * is reported through onResult.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.registerAnonymously(
    onResult: (ConnectResponse<AuthResources>) -> Unit
) {
    // Serializes the whole sequence against any other coroutine locking oauthMutex.
    ConnectClient.oauthMutex.withLock {
        // Failures are reported through onResult as error responses
        guardExceptions("registerAnonymously", onResult) {
            val appToken = getTemporaryToken(ConnectClient.basicToken, AuthorizationGrant("client_credentials"))
            val token = "Bearer ${appToken.accessToken}"

            val user = createUser(token, ConnectClient.buildUserResource())
            val device = createDevice(token, ConnectClient.buildDeviceResource(ConnectClient.hwId))
            // A response without data stores an empty id instead of failing.
            ConnectClient.userId = user.data?.id ?: ""
            ConnectClient.deviceId = device.data?.id ?: ""

            val grant = AuthorizationGrant("authorization_code", ConnectClient.clientId)
            // The temporary bearer token authorizes this exchange; the credential it returns is
            // what gets persisted.
            val credential = getPermanentToken(token, grant)
            ConnectClient.tokenPersist.save(credential)

            val app = createAppInstance(ConnectClient.buildAppInstanceResource(user, device))

            onResult(ConnectResponse.Success(AuthResources(user, device, app)))
        }
    }
}
