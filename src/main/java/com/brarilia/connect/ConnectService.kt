/*
 * Retrofit interface for a versioned REST API: OAuth token exchange, ping and logout, plus create,
 * read, update and delete calls for users, devices, device locations, licenses, transactions,
 * deployment URLs, apps, app instances, app events and actions. Retrofit generates the
 * implementation. Each method returns an unexecuted Call, and nothing is sent until the caller
 * executes or enqueues it. The paths are relative, so they resolve against the Retrofit base URL.
 * Each list getter takes an encoded query map that defaults to empty, so with no options the
 * request has no query string.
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface ConnectService {

    /**
     * Takes no Authorization parameter, unlike the token and ping calls, so any credentials must
     * come from outside this method.
     */
    @GET("v2/me")
    fun getMe(): Call<UserResource>

    @GET("v2/ping")
    fun ping(@Header("Authorization") basic: String?): Call<ResponseBody>

    /**
     * The grant is serialized as the JSON body by the converter the Retrofit instance was built
     * with.
     */
    @POST("v2/oauth")
    fun getTemporaryToken(
        @Header("Authorization") basic: String,
        @Body grant: AuthorizationGrant
    ): Call<OAuthToken>

    /**
     * Matches getTemporaryToken except for the static "OAuthRefresh: true" header, which is the
     * only thing that lets anything reading the request tell a refresh apart.
     */
    @Headers("OAuthRefresh: true")
    @POST("v2/oauth")
    fun refreshToken(
        @Header("Authorization") basic: String,
        @Body grant: AuthorizationGrant
    ): Call<OAuthToken>

    /**
     * Headers defaults to an empty map, so callers who omit it send only the Authorization header.
     */
    @POST("v2/oauth")
    fun getPermanentToken(
        @Header("Authorization") basic: String,
        @Body grant: AuthorizationGrant,
        @HeaderMap headers: Map<String, String> = mapOf()
    ): Call<OAuthToken>

    /**
     * With encoded = true both tokens are inserted into the query string verbatim, so callers must
     * pass values that are already URL-encoded.
     */
    @GET("v2/logout")
    fun logout(
        @Query("access_token", encoded = true) accessToken: String,
        @Query("refresh_token", encoded = true) refreshToken: String
    ): Call<ResponseBody>

    //
    // Users
    //
    @POST("v2/users")
    fun createUser(@Body userResource: UserResource): Call<UserResource>

    /**
     * Overload of createUser that also sets Authorization. A null basic omits the header, which
     * makes it behave like the one-argument version.
     */
    @POST("v2/users")
    fun createUser(@Header("Authorization") basic: String?, @Body userResource: UserResource): Call<UserResource>

    /**
     * No id in the path, so the target user must be identified by the body itself.
     */
    @PUT("v2/users")
    fun updateUser(@Body userResource: UserResource): Call<UserResource>

    @PUT("v2/me")
    fun updateMe(@Body userResource: UserResource): Call<UserResource>

    //
    // Devices
    //
    @POST("v2/devices")
    fun createDevice(
        @Header("Authorization") basic: String? = null,
        @Body deviceResource: DeviceResource
    ): Call<DeviceResource>

    /**
     * With encoded = true the map entries are appended unescaped; for example, mapOf("page" to
     * "2") yields v2/devices?page=2.
     */
    @GET("v2/devices")
    fun getDevices(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<DeviceResourceArray>

    @GET("v2/devices/{id}")
    fun getDevice(
        @Path("id") id: String
    ): Call<DeviceResource>

    /**
     * Targets the fixed my-device path, so no id is needed, unlike updateDevice below.
     */
    @PUT("v2/my-device")
    fun updateMyDevice(@Body deviceResource: DeviceResource): Call<DeviceResource>

    @GET("v2/my-device")
    fun getMyDevice(): Call<DeviceResource>

    @PUT("v2/devices/{id}")
    fun updateDevice(@Path("id") id: String, @Body deviceResource: DeviceResource): Call<DeviceResource>

    /**
     * Returns the raw ResponseBody because no model is parsed from a delete.
     */
    @DELETE("v2/devices/{id}")
    fun deleteDevice(@Path("id") id: String): Call<ResponseBody>

    //
    // Device Locations
    //
    @POST("v2/device-locations")
    fun createDeviceLocation(@Body deviceLocationResource: DeviceLocationResource): Call<DeviceLocationResource>

    @GET("v2/device-locations")
    fun getDeviceLocations(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<DeviceLocationResourceArray>

    @GET("v2/device-locations/{id}")
    fun getDeviceLocation(
        @Path("id") id: String
    ): Call<DeviceLocationResource>

    @PUT("v2/device-locations/{id}")
    fun updateDeviceLocation(
        @Path("id") id: String,
        @Body deviceLocationResource: DeviceLocationResource
    ): Call<DeviceLocationResource>

    @DELETE("v2/device-locations/{id}")
    fun deleteDeviceLocation(@Path("id") id: String): Call<ResponseBody>

    //
    // Licenses
    //
    @POST("v2/licenses")
    fun createLicense(@Body licenseResource: LicenseResource): Call<LicenseResource>

    @GET("v2/licenses")
    fun getLicenses(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<LicenseResourceArray>

    @GET("v2/licenses/{id}")
    fun getLicense(@Path("id") id: String): Call<LicenseResource>

    //
    // Transactions
    //
    @POST("v2/transactions")
    fun createTransaction(@Body transactionResource: TransactionResource): Call<TransactionResource>

    @GET("v2/transactions")
    fun getTransactions(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<TransactionResourceArray>

    //
    // Deployment-Urls
    //
    @POST("v2/deployment-urls")
    fun createDeployment(@Body deploymentUrlResource: DeploymentUrlResource): Call<DeploymentUrlResource>

    //
    // Apps
    //
    @GET("v2/apps/{id}")
    fun getApp(@Path("id") id: String): Call<AppResource>

    @GET("v2/apps")
    fun getApps(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<AppResourceArray>

    //
    // App-Instances
    //
    @POST("v2/app-instances")
    fun createAppInstance(@Body appInstanceResource: AppInstanceResource): Call<AppInstanceResource>

    @GET("v2/app-instances")
    fun getAppInstances(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<AppInstanceResourceArray>

    @GET("v2/app-instances/{id}")
    fun getAppInstance(@Path("id") id: String): Call<AppInstanceResource>

    @PUT("v2/app-instances/{id}")
    fun updateAppInstance(
        @Path("id") id: String,
        @Body appInstanceResource: AppInstanceResource
    ): Call<AppInstanceResource>

    @DELETE("v2/app-instances/{id}")
    fun deleteAppInstance(@Path("id") id: String): Call<ResponseBody>

    //
    // App-Events
    //
    @POST("v2/app-events")
    fun createAppEvent(@Body appEventResource: AppEventResource): Call<ResponseBody>

    //
    // Action
    //
    @POST("v2/actions")
    fun createAction(@Body actionResource: ActionResource): Call<ActionResource>

    @PUT("v2/actions/{id}")
    fun updateAction(@Path("id") id: String, @Body actionResource: ActionResource): Call<ActionResource>

    @DELETE("v2/actions/{id}")
    fun deleteAction(@Path("id") id: String): Call<ResponseBody>

    @GET("v2/actions")
    fun getActions(
        @QueryMap(encoded = true) options: Map<String, String> = mapOf()
    ): Call<ActionResourceArray>

    @GET("v2/actions/{id}")
    fun getAction(@Path("id") id: String): Call<ActionResource>
}
