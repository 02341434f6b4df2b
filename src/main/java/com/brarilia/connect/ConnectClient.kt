package com.brarilia.connect

import android.content.Context
import android.os.Build
import android.util.Base64
import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.GRANT_REFRESH_TOKEN
import com.brarilia.connect.model.OAuthToken
import com.brarilia.connect.model.Resources
import com.brarilia.connect.model.ThirdPartyDetails
import com.brarilia.connect.model.TransactionResource
import com.brarilia.connect.model.UserResource
import com.brarilia.connect.model.DeviceResource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.brarilia.connect.registerWithEmail as registerWithEmailSuspend

object ConnectClient : CoroutineScope {

    /**
     * Scope of the calls that return at once and report through a callback.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    val logger = Logger()

    /**
     * Held by every flow that loads, creates or saves the OAuth token.
     */
    val oauthMutex = Mutex()

    internal lateinit var service: ConnectService

    lateinit var tokenPersist: TokenPersist

    internal lateinit var appContext: Context
    internal lateinit var partnerId: String
    internal lateinit var clientId: String
    internal lateinit var clientSecret: String
    internal lateinit var hwId: String
    internal lateinit var appId: String
    internal lateinit var appService: String

    /**
     * Set by the logins; getMyUserId/getMyDeviceId fetch them when not set yet.
     */
    lateinit var userId: String
    lateinit var deviceId: String

    /**
     * Sets up the client. baseUrl is the Connect server's address, ending with "/" (the service
     * paths start with "v2/"). The token is stored in the app's private file "token".
     */
    fun init(
        context: Context,
        baseUrl: String,
        partnerId: String,
        clientId: String,
        clientSecret: String,
        appId: String,
        appService: String,
        hwId: String
    ) {
        appContext = context.applicationContext
        this.partnerId = partnerId
        this.clientId = clientId
        this.clientSecret = clientSecret
        this.appId = appId
        this.appService = appService
        this.hwId = hwId
        tokenPersist = DefaultTokenPersist(appContext)
        // The connectivity check runs first, so an offline request never loads a token.
        service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(ConnectivityInterceptor(appContext))
                    .addInterceptor(AuthorizationInterceptor(tokenPersist))
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ConnectService::class.java)
    }

    /**
     * The stored token, or null when none is saved.
     */
    @JvmStatic
    val token: OAuthToken?
        get() = tokenPersist.load()

    @JvmStatic
    fun isInitialized(): Boolean = ::tokenPersist.isInitialized

    /**
     * Evaluated on each call, so ConnectClient.appContext must already be set.
     */
    internal val appVersion: String
        get() = getAppVersion(ConnectClient.appContext)

    /**
     * Rebuilt on every call from the current ConnectClient credentials, never cached.
     */
    internal val basicToken: String
        get() = ConnectClient.buildBasicToken(
            ConnectClient.partnerId,
            ConnectClient.clientId,
            ConnectClient.clientSecret)

    /**
     * HTTP Basic credentials "partnerId/clientId:clientSecret", base64 on one line.
     */
    fun buildBasicToken(partnerId: String, clientId: String, clientSecret: String): String =
        "Basic " + Base64.encodeToString("$partnerId/$clientId:$clientSecret".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    fun buildAuthorizationHeader(token: OAuthToken?): String = "Bearer ${token?.accessToken.orEmpty()}"

    /**
     * ISO 8601 in UTC. A new formatter each time, since SimpleDateFormat is not thread-safe.
     */
    val dateFormatter: SimpleDateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun convertTimestampToUTCFormatString(timestamp: Long): String = dateFormatter.format(Date(timestamp))

    suspend fun getMyUserId(): String {
        if (!::userId.isInitialized) userId = getMe().data?.id.orEmpty()
        return userId
    }

    suspend fun getMyDeviceId(): String {
        if (!::deviceId.isInitialized) deviceId = getMyDevice().data?.id.orEmpty()
        return deviceId
    }

    /**
     * Exchanges token's refresh token for a new token, which is saved. The server refusing the
     * refresh (400/401) gives Error status "602".
     */
    fun refreshTokenSync(token: OAuthToken): ConnectResponse<OAuthToken> = runBlocking {
        try {
            val newToken = refreshToken(basicToken, AuthorizationGrant(GRANT_REFRESH_TOKEN, clientId, token.refreshToken))
            newToken.grantType = token.grantType
            tokenPersist.save(newToken)
            ConnectResponse.Success(newToken)
        } catch (e: HttpException) {
            if (e.code() == 400 || e.code() == 401) ConnectResponse.Error("602", detail = e.message()) else parseError(e)
        } catch (e: Exception) {
            ConnectResponse.Error("-1", detail = "refreshToken failed $e")
        }
    }

    /**
     * Filters of getAppInstancesSync; value is the filter name.
     */
    enum class AppInstanceFilterOptions(val value: String) {
        DEVICE(Filter.DEVICE),
        APP_SERVICE(Filter.APPSERVICE)
    }

    /**
     * Filters of getApps/getAppsSync; value is the filter name.
     */
    enum class AppFilterOptions(val value: String) {
        TYPE(Filter.TYPE)
    }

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
                                authorization = tempAuthorization,
                                userResource = buildUserResource()
                            )
                            // register this device
                            val deviceResource = buildDeviceResource(hwId)
                            createDevice(
                                authorization = tempAuthorization,
                                deviceResource = deviceResource
                            )
                            // get token automatically via oauth 2.0
                            getPermanentToken(
                                authorization = tempAuthorization,
                                authGrant = AuthorizationGrant(
                                    grantType = "authorization_code",
                                    clientId = clientId
                                )
                            )
                        }.apply { tokenPersist.save(this) }
                        )
                    // get token using the login token
                    val userToken = getPermanentToken(
                        authorization = authorization,
                        authGrant = AuthorizationGrant(
                            grantType = "cktok_login",
                            clientId = clientId,
                            code = loginToken
                        )
                    )
                    // Replaces the saved token with the one obtained from the login token.
                    tokenPersist.save(userToken)
                    // after this the account should be registered to the device, so query user and device
                    val userResponse = getMe()
                    val deviceResponse = getMyDevice()
                    // A missing id becomes an empty string, not null.
                    userId = userResponse.data?.id.orEmpty()
                    deviceId = deviceResponse.data?.id.orEmpty()
                    val getInstancesResponse =
                        getAppInstances(
                            "app.service" to appService,
                            "device" to deviceId
                        )

                    val appInstance = when {
                        // an existing instance is reused
                        getInstancesResponse.data.isEmpty().not() ->
                            AppInstanceResource(getInstancesResponse.data.first())
                        else ->
                            // create a new app instance
                            createAppInstance(
                                buildAppInstanceResource(userResponse, deviceResponse)
                            )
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

    /**
     * The sign-in calls as common/sso's Authenticator makes them: they return at once, run the
     * suspend form on this scope and report through onResult (last) from its coroutine.
     */
    fun registerWithEmail(emailAddress: String, pwd: String, name: String, onResult: (ConnectResponse<AuthResources>) -> Unit) {
        launch { registerWithEmailSuspend(emailAddress, pwd, name, onResult) }
    }

    fun loginWithEmail(email: String, pwd: String, captcha: String?, otpHeaders: Map<String, String>?, onResult: (ConnectResponse<AuthResources>) -> Unit) {
        launch { com.brarilia.connect.loginWithEmail(onResult, email, pwd, captcha, otpHeaders) }
    }

    fun loginWithGoogle(loginToken: String, captcha: String?, otpHeaders: Map<String, String>, onResult: (ConnectResponse<AuthResources>) -> Unit) =
        loginWithGoogle(onResult, loginToken, captcha, otpHeaders)

    fun loginWithFacebook(loginToken: String, captcha: String?, otpHeaders: Map<String, String>, onResult: (ConnectResponse<AuthResources>) -> Unit) {
        launch { com.brarilia.connect.loginWithFacebook(onResult, loginToken, captcha ?: "", otpHeaders) }
    }

    /**
     * Blocks until done and reports through onResult before returning, so a caller such as a
     * Worker can read the result right after the call.
     */
    fun ping(
        onResult: ConnectResponseBlock<AppInstanceResource>
    ) = runBlocking {
        val name = "ping"
        try {
            // Called before the query below, which filters on this device's id.
            val deviceId = getMyDeviceId()

            val response = getAppInstances(
                "app.service" to appService,
                "device" to deviceId
            )

            // Mark every app instance of this service on this device as active.
            var lastUpdated = AppInstanceResource()
            for (appInstance in response.data) {
                lastUpdated = updateAppInstance(
                    appInstance.id ?: continue,
                    Resources.appInstance {
                        data {
                            attributes {
                                state = State.ACTIVE.value
                            }
                        }
                    }
                )
            }
            // Success carries the last instance updated (an empty resource when there was none).
            onResult(ConnectResponse.Success(lastUpdated))
        } catch (e: HttpException) {
            // The first failure stops the loop, leaving later instances unchanged.
            onResult(parseError(e))
        } catch (e: Exception) {
            val wrapped = wrapException(e, AppInstanceResource::class)
            logger.error("guardExceptions", "fatal exception executing '$name'", wrapped)
            onResult(ConnectResponse.Error("-1", detail = "fatal exception executing '$name' $wrapped"))
        }
    }

    internal fun buildUserResource(emailAddress: String? = null, pwd: String? = null, name: String? = null): UserResource = UserResource().also { user ->

        user.data {

            relationships {

                brariliaPartner()

            }

            attributes {

                language = "en"

                // Null arguments leave their fields unset rather than setting them to null.
                emailAddress?.let { email = it }
                pwd?.let { password = it }
                name?.let { firstName = it }

                // Consent is stamped with the build time as a UTC string.
                gdprConsent = ConnectClient.convertTimestampToUTCFormatString(System.currentTimeMillis())

            }
        }
    }

    internal fun buildDeviceResource(hwId: String): DeviceResource = DeviceResource().also { device ->
        device.data {

            relationships {

                brariliaPartner()

            }

            val resources = ConnectClient.appContext.resources
            // Configuration.locales needs API level 24 or higher; index 0 is the top preferred
            // locale, used for both country and language.
            val currentLocale = resources.configuration.locales[0]

            attributes {
                hardwareId = hwId
                model = Build.MODEL
                // os and osType are fixed values for this client.
                os = "android"
                osType = "mobile"
                osVersion = Build.VERSION.RELEASE
                country = currentLocale.country
                brand = Build.MANUFACTURER
                type = getDeviceType(ConnectClient.appContext)
                agentVersion = ConnectClient.appVersion
                agentLanguage = currentLocale.language
            }

        }
    }

    internal fun buildAppInstanceResource(user: UserResource, device: DeviceResource): AppInstanceResource = AppInstanceResource().also { appInstance ->

        appInstance.data {

            relationships {

                // A user or device without an id is left out of the relationships instead of
                // failing.
                user.data?.id?.let { this.user(it) }
                device.data?.id?.let { this.device(it) }
                app(ConnectClient.appId)

            }

            attributes {

                // New instances are always sent as active.
                state = "active"
                appVersion = ConnectClient.appVersion

            }

        }

    }

    /**
     * Fills a TransactionResource; email, sku and token may be null, the other fields are required.
     */
    internal fun buildTransactionResource(
            email: String?,
            sku: String?,
            token: String?,
            appId: String,
            orderId: String,
            price: String,
            currency: String,
            runtime: Int,
            subscriptionType: String?,
            subscription: Int,
            purchaseType: String,
            date: String): TransactionResource = TransactionResource().also { transaction ->

        transaction.meta {

            // Only assigned when present, so a null email leaves the field untouched.
            email?.let { this.email = it }
            // Always carries this app's package name; a null sku or token is passed through as is.
            thirdPartyDetails = ThirdPartyDetails(
                    packageName = ConnectClient.appContext.packageName,
                    purchaseId = sku,
                    token = token
            )

        }

        transaction.data {

            relationships {
                app(appId)
            }

            attributes {

                paymentGateway = "GOOG"
                // "this." is needed because the attributes receiver has properties with the same
                // names as the parameters, which would otherwise be the assignment targets.
                this.orderId = orderId
                this.price = price
                this.currency = currency
                this.runtime = runtime
                this.subscriptionType = subscriptionType
                this.subscription = subscription
                this.purchaseType = purchaseType
                transactionDate = date

            }

        }

    }
}
