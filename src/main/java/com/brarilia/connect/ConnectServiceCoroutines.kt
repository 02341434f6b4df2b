/*
 * Turns the Retrofit calls from ConnectClient.service into suspend functions and turns failures
 * into ConnectResponse values. Three await extensions run a call with execute() and resume with
 * the body, the whole Response, or the body plus its x-brarilia headers. A non-2xx reply resumes
 * with an HttpException. One-line suspend functions per resource call the service and send their
 * filter pairs through transformFilters. The guardExceptions variants run such calls and hand an
 * HttpException to parseError; any other exception is wrapped by wrapException, logged and
 * reported as an Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ActionResourceArray
import com.brarilia.connect.model.AppEventResource
import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeploymentUrlResource
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.DeviceLocationResourceArray
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.DeviceResourceArray
import com.brarilia.connect.model.LicenseResource
import com.brarilia.connect.model.LicenseResourceArray
import com.brarilia.connect.model.OAuthToken
import com.brarilia.connect.model.TransactionResource
import com.brarilia.connect.model.TransactionResourceArray
import com.brarilia.connect.model.UserResource
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * Suspends until a call's decoded body is ready and returns it. A successful reply with a null
 * body ends in a NullPointerException, and a non-2xx reply ends in an HttpException. execute()
 * blocks the calling thread, so the continuation is resumed before the lambda returns. The caller
 * must therefore pick a suitable dispatcher for network I/O.
 */
suspend fun <T> Call<T>.awaitResponseBody(): T {
    return suspendCancellableCoroutine { cont ->
        try {
            val response = this.execute()

            if (response.isSuccessful) {
                val responseBody = response.body()
                if (responseBody == null) {
                    // A 2xx status alone is not enough: with Retrofit, for example, a 204 or 205
                    // reply gives a null body. Without this branch, a caller expecting a non-null
                    // T would get null.
                    cont.resumeWithException(NullPointerException("Response body is null: $response"))
                } else {
                    cont.resume(responseBody)
                }
            } else {
                cont.resumeWithException(HttpException(response))
            }

            // When the coroutine is cancelled, the handler cancels the underlying Retrofit call.
            cont.invokeOnCancellation {
                try {
                    cancel()
                } catch (ex: Exception) {
                    // failures while cancelling the call are ignored
                }
            }
        } catch (e: Exception) {
            // Once the continuation is cancelled, it is not resumed again. An exception from
            // execute() then goes no further than this block.
            if (!cont.isCancelled) {
                cont.resumeWithException(e)
            }
        }
    }
}

/**
 * Same flow as awaitResponseBody, but returns the whole Response so that callers can read its
 * status code and headers. A null body is not treated as an error here. A non-2xx status still
 * throws HttpException.
 */
suspend fun <T> Call<T>.awaitResponse(): Response<T> {
    return suspendCancellableCoroutine { cont ->
        try {
            val response = this.execute()

            if (response.isSuccessful) {
                cont.resume(response)
            } else {
                cont.resumeWithException(HttpException(response))
            }

            cont.invokeOnCancellation {
                try {
                    cancel()
                } catch (ex: Exception) {
                    // failures while cancelling the call are ignored
                }
            }
        } catch (e: Exception) {
            if (!cont.isCancelled) {
                cont.resumeWithException(e)
            }
        }
    }
}

/**
 * Same flow as awaitResponseBody, but also returns the headers whose names start with x-brarilia
 * in any case, keyed by their lowercased names. A reply without such headers gives an empty map.
 */
suspend fun <T> Call<T>.awaitWithHeaders(): Pair<T, Map<String, String>> {
    return suspendCancellableCoroutine { cont ->
        try {
            val response = this.execute()

            if (response.isSuccessful) {
                // Header names are matched case-insensitively, lowercased, and only the last value
                // of a repeated header is kept, so "X-Brarilia-Token: a" plus "X-Brarilia-Token: b"
                // gives {"x-brarilia-token" to "b"}.
                val headers = response.headers().toMultimap().filter { it.key.startsWith("x-brarilia",true) }
                val singleHeaders = headers.map { it.key.lowercase(Locale.getDefault()) to it.value.last() }.toMap()
                val responseBody = response.body()
                if (responseBody == null) {
                    cont.resumeWithException(NullPointerException("Response body is null: $response"))
                } else {
                    cont.resume(Pair(responseBody, singleHeaders))
                }
            } else {
                cont.resumeWithException(HttpException(response))
            }

            cont.invokeOnCancellation {
                try {
                    cancel()
                } catch (ex: Exception) {
                    // failures while cancelling the call are ignored
                }
            }
        } catch (e: Exception) {
            if (!cont.isCancelled) {
                cont.resumeWithException(e)
            }
        }
    }
}

suspend fun getTemporaryToken(basicAuthorization: String, authGrant: AuthorizationGrant): OAuthToken {
    // Plain pass-through: the token comes back as the server sent it, without grantType set,
    // unlike the getPermanentToken variants.
    return ConnectClient.service.getTemporaryToken(basicAuthorization, authGrant).awaitResponseBody()
}

suspend fun getPermanentToken(authorization: String, authGrant: AuthorizationGrant): OAuthToken {
    // The token is changed in place so that it records the grant type of the request that produced
    // it.
    return ConnectClient.service.getPermanentToken(authorization, authGrant).awaitResponseBody().apply { grantType = authGrant.grantType }
}

/**
 * A call with only two arguments resolves to the overload above, because Kotlin prefers the
 * candidate that needs no default values. This one is chosen only when otpHeaders is passed. A
 * null otpHeaders is sent as an empty map through orEmpty().
 */
suspend fun getPermanentToken(authorization: String, authGrant: AuthorizationGrant, otpHeaders: Map<String, String>? = emptyMap()): Pair<OAuthToken,String?> {
    val response =  ConnectClient.service.getPermanentToken(authorization, authGrant,otpHeaders.orEmpty()).awaitWithHeaders()
    response.first.apply {
        grantType = authGrant.grantType
    }
    // The second value is null when the response carries no x-brarilia-token header.
    return Pair(response.first,response.second["x-brarilia-token"])
}

suspend fun refreshToken(authorization: String, authGrant: AuthorizationGrant): OAuthToken {
    return ConnectClient.service.refreshToken(authorization, authGrant).awaitResponseBody()
}

suspend fun logout(accessToken: String, refreshToken: String) {
    // The decoded body is discarded. A non-2xx reply still throws HttpException to the caller.
    ConnectClient.service.logout(accessToken, refreshToken).awaitResponseBody()
}

suspend fun createUser(authorization: String, userResource: UserResource): UserResource {
    return ConnectClient.service.createUser(authorization, userResource).awaitResponseBody()
}

suspend fun updateUser(userResource: UserResource): UserResource {
    return ConnectClient.service.updateUser(userResource).awaitResponseBody()
}

suspend fun createDevice(deviceResource: DeviceResource): DeviceResource {
    return ConnectClient.service.createDevice(deviceResource = deviceResource).awaitResponseBody()
}

suspend fun createDevice(authorization: String, deviceResource: DeviceResource): DeviceResource {
    return ConnectClient.service.createDevice(authorization, deviceResource).awaitResponseBody()
}

suspend fun getDevice(id: String): DeviceResource {
    return ConnectClient.service.getDevice(id).awaitResponseBody()
}

suspend fun getDevices(vararg filters: Pair<String, String>): DeviceResourceArray {
    // Each pair becomes a filter[...] query key. For example, "owner" to "42" is sent as
    // filter[owner]=42.
    return ConnectClient.service.getDevices(transformFilters(filters)).awaitResponseBody()
}
suspend fun updateDevice(id: String, deviceResource: DeviceResource): DeviceResource {
    return ConnectClient.service.updateDevice(id, deviceResource).awaitResponseBody()
}

suspend fun deleteDevice(id: String) {
    ConnectClient.service.deleteDevice(id).awaitResponseBody()
}

suspend fun createAppInstance(appInstanceResource: AppInstanceResource): AppInstanceResource {
    return ConnectClient.service.createAppInstance(appInstanceResource).awaitResponseBody()
}

suspend fun updateAppInstance(id: String, appInstanceResource: AppInstanceResource): AppInstanceResource {
    return ConnectClient.service.updateAppInstance(id, appInstanceResource).awaitResponseBody()
}

suspend fun getAppInstance(id: String): AppInstanceResource {
    return ConnectClient.service.getAppInstance(id).awaitResponseBody()
}

suspend fun getAppInstances(vararg filters: Pair<String, String>): AppInstanceResourceArray {
    return ConnectClient.service.getAppInstances(transformFilters(filters)).awaitResponseBody()
}

suspend fun deleteAppInstance(id: String) {
    ConnectClient.service.deleteAppInstance(id).awaitResponseBody()
}

suspend fun getLicense(id: String): LicenseResource {
    return ConnectClient.service.getLicense(id).awaitResponseBody()
}

suspend fun getLicenses(vararg filters: Pair<String, String>): LicenseResourceArray {
    return ConnectClient.service.getLicenses(transformFilters(filters)).awaitResponseBody()
}

suspend fun createLicense(licenseResource: LicenseResource): LicenseResource {
    return ConnectClient.service.createLicense(licenseResource).awaitResponseBody()
}

suspend fun getMe(): UserResource {
    return ConnectClient.service.getMe().awaitResponseBody()
}

suspend fun updateMe(userResource: UserResource): UserResource {
    return ConnectClient.service.updateMe(userResource).awaitResponseBody()
}

suspend fun getMyDevice(): DeviceResource {
    return ConnectClient.service.getMyDevice().awaitResponseBody()
}

suspend fun updateMyDevice(deviceResource: DeviceResource): DeviceResource {
    return ConnectClient.service.updateMyDevice(deviceResource).awaitResponseBody()
}

suspend fun getAction(id: String): ActionResource {
    return ConnectClient.service.getAction(id).awaitResponseBody()
}

suspend fun getActions(vararg filters: Pair<String, String>): ActionResourceArray {
    return ConnectClient.service.getActions(transformFilters(filters)).awaitResponseBody()
}

suspend fun createAction(actionResource: ActionResource): ActionResource {
    return ConnectClient.service.createAction(actionResource).awaitResponseBody()
}

suspend fun updateAction(id: String, actionResource: ActionResource): ActionResource {
    return ConnectClient.service.updateAction(id, actionResource).awaitResponseBody()
}

suspend fun deleteAction(id: String) {
    ConnectClient.service.deleteAction(id).awaitResponseBody()
}

suspend fun getDeviceLocation(id: String): DeviceLocationResource {
    return ConnectClient.service.getDeviceLocation(id).awaitResponseBody()
}

suspend fun getDeviceLocations(vararg filters: Pair<String, String>): DeviceLocationResourceArray {
    return ConnectClient.service.getDeviceLocations(transformFilters(filters)).awaitResponseBody()
}

suspend fun createDeviceLocation(deviceLocationResource: DeviceLocationResource): DeviceLocationResource {
    return ConnectClient.service.createDeviceLocation(deviceLocationResource).awaitResponseBody()
}

suspend fun updateDeviceLocation(id: String, deviceLocationResource: DeviceLocationResource): DeviceLocationResource {
    return ConnectClient.service.updateDeviceLocation(id, deviceLocationResource).awaitResponseBody()
}

suspend fun deleteDeviceLocation(id: String) {
    ConnectClient.service.deleteDeviceLocation(id).awaitResponseBody()
}

suspend fun createTransaction(transactionResource: TransactionResource): TransactionResource {
    return ConnectClient.service.createTransaction(transactionResource).awaitResponseBody()
}

/**
 * Returns the raw ResponseBody rather than a decoded resource, so the caller must read it.
 */
suspend fun createAppEvent(appEventResource: AppEventResource): ResponseBody {
    return ConnectClient.service.createAppEvent(appEventResource).awaitResponseBody()
}

suspend fun createDeployment(deploymentUrlResource: DeploymentUrlResource): DeploymentUrlResource {
    return ConnectClient.service.createDeployment(deploymentUrlResource).awaitResponseBody()
}

suspend fun getApps(vararg filters: Pair<String, String>): AppResourceArray {
    return ConnectClient.service.getApps(transformFilters(filters)).awaitResponseBody()
}

suspend fun getApp(id: String): AppResource {
    return ConnectClient.service.getApp(id).awaitResponseBody()
}

/**
 * Returns the full Response so that the caller can inspect the reply. A non-2xx status still
 * throws HttpException instead of returning.
 */
suspend fun ping(basicAuthorization: String): Response<ResponseBody> {
    return ConnectClient.service.ping(basicAuthorization).awaitResponse()
}

/**
 * Maps a resource class to its specific ConnectException subclass, which keeps e as the argument
 * passed on. For example, DeviceResourceArray::class gives ConnectDeviceResourceException.
 * UserResource, AppEventResource and DeploymentUrlResource match only their single class. Any
 * class with no branch falls back to a plain ConnectException.
 */
fun <T : Any> wrapException(e: Exception, clazz: KClass<T>): ConnectException {
    return when {
        clazz == UserResource::class -> {
            ConnectUserResourceException(e)
        }
        clazz == DeviceResource::class || clazz == DeviceResourceArray::class -> {
            ConnectDeviceResourceException(e)
        }
        clazz == AppInstanceResource::class || clazz == AppInstanceResourceArray::class -> {
            ConnectAppInstanceResourceException(e)
        }
        clazz == LicenseResource::class || clazz == LicenseResourceArray::class -> {
            ConnectLicenseResourceException(e)
        }
        clazz == ActionResource::class || clazz == ActionResourceArray::class -> {
            ConnectActionResourceException(e)
        }
        clazz == DeviceLocationResource::class || clazz == DeviceLocationResourceArray::class -> {
            ConnectDeviceLocationResourceException(e)
        }
        clazz == TransactionResource::class || clazz == TransactionResourceArray::class -> {
            ConnectTransactionResourceException(e)
        }
        clazz == AppEventResource::class -> {
            ConnectAppEventResourceException(e)
        }
        clazz == DeploymentUrlResource::class -> {
            ConnectDeploymentUrlResourceException(e)
        }
        else -> {
            ConnectException(e)
        }
    }
}

/**
 * Both this extension and the top-level wrapException take an Exception and a KClass once
 * compiled, so the JVM name is changed to avoid a signature clash.
 */
@JvmName("wrapExceptionOf")
fun <T : Any> Exception.wrapException(clazz: KClass<T>): ConnectException = wrapException(this, clazz)

/**
 * Reified form: ex.wrapException<LicenseResource>() passes LicenseResource::class to the top-level
 * wrapException.
 */
inline fun <reified T : Any> Exception.wrapException(): ConnectException = wrapException(this, T::class)

/**
 * Runs body inline and reports each failure through onResult instead of throwing. HttpException is
 * caught first, because it is also an Exception. T must be reified so that T::class can choose the
 * wrapper. In the overloads below onResult is called inside body, so an exception thrown by
 * onResult is also caught here and followed by a second, Error call to onResult.
 */
inline fun <reified T : Any> CoroutineScope.guardExceptions(logName: String, onResult: (ConnectResponse<T>) -> Unit, body: (CoroutineScope) -> Unit) {
    try {
        body(this)
    } catch (ex: HttpException) {
        // HTTP errors skip logging and wrapping; whatever parseError builds from the exception is
        // passed on.
        onResult(ex.parseError())
    } catch (ex: Exception) {
        // Uses T's class to choose the resource-specific wrapper. For example, with T =
        // ActionResource the log shows a ConnectActionResourceException.
        val exception = wrapException(ex, T::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$logName'", exception)
        // The status "-1" marks a failure that is not an HTTP one, and the wrapped exception's
        // text is appended to detail.
        onResult(ConnectResponse.Error(status = "-1", detail = "fatal exception executing '$logName' $exception"))
    }
}

/**
 * Same guard, for a body that returns its response: the response is passed to onResult.
 */
inline fun <reified T : Any> CoroutineScope.guardExceptions(onResult: (ConnectResponse<T>) -> Unit, logName: String, body: (CoroutineScope) -> ConnectResponse<T>) =
    guardExceptions(logName, onResult) { onResult(body(it)) }

/**
 * Same guard, for a body that returns its result: onResult gets it as a Success. clazz gives T.
 */
@Suppress("UNUSED_PARAMETER")
inline fun <reified T : Any> CoroutineScope.guardExceptions(clazz: KClass<T>, logName: String, onResult: (ConnectResponse<T>) -> Unit, body: (CoroutineScope) -> T) =
    guardExceptions(logName, onResult) { onResult(ConnectResponse.Success(body(it))) }

/**
 * Same catch order as guardExceptions, but the ConnectResponse is returned rather than passed to a
 * callback. body's own response is returned unchanged on success.
 */
inline fun <reified T : Any> CoroutineScope.guardExceptionsSync(logName: String, body: (CoroutineScope) -> ConnectResponse<T>): ConnectResponse<T> {
    return try {
        body(this)
    } catch (ex: HttpException) {
        // The error built by parseError becomes the return value without being logged.
        ex.parseError()
    } catch (ex: Exception) {
        val exception = wrapException(ex, T::class)
        ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$logName'", exception)
        // Here too the text goes into detail.
        ConnectResponse.Error(status = "-1", detail = "fatal exception executing '$logName' $exception")
    }
}

/**
 * Same as guardExceptionsSync, for a body that returns its result, which is returned as a Success.
 * clazz gives T.
 */
@Suppress("UNUSED_PARAMETER")
inline fun <reified T : Any> CoroutineScope.guardExceptionsSync(clazz: KClass<T>, logName: String, body: (CoroutineScope) -> T): ConnectResponse<T> =
    guardExceptionsSync(logName) { ConnectResponse.Success(body(it)) }

/**
 * Prefixes each key for the query map. For example, ("state","active") and ("type","x") give
 * {"filter[state]" to "active", "filter[type]" to "x"}. An empty array gives an empty map. With
 * duplicate keys, toMap keeps only the last value.
 */
fun transformFilters(filters: Array<out Pair<String, String>>): Map<String, String> {
    return filters.map { "filter[${it.first}]" to it.second }.toMap()
}
