/*
 * Exercises each client-library job end to end against the BackendServer that the ConnectTest base
 * starts before each test, calling ConnectClient and the top-level functions as an app would. Most
 * tests first log in through guest() or registerAnn(), which leaves ConnectClient holding a token,
 * a userId and a deviceId. Each job then runs through await, which turns its callback report into
 * a return value, and the result is unwrapped with ok(), which fails the test on anything but
 * Success. Results are checked both on the returned resources and on what the server kept, read
 * back through server.resources and server.outbox.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceLocationResource
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test per job of the library, each called as its callers call it, against the backend stand-in. */
class ConnectJobsTest : ConnectTest() {

    /** The login left its token stored, userId/deviceId set, and an app instance of this device. */
    private fun assertLoggedIn(auth: AuthResources, grantType: String) {
        // The grant type shows which login path stored the token. The tests below expect
        // "authorization_code" for the guest, "password" for email and a provider-specific value
        // for each social or custom-token login.
        assertEquals(grantType, ConnectClient.token!!.grantType)
        // The ids returned by the login must match what ConnectClient keeps, because later calls
        // in a test read ConnectClient.userId and deviceId rather than the returned resources.
        assertEquals(auth.user.data!!.id, ConnectClient.userId)
        assertEquals(auth.device.data!!.id, ConnectClient.deviceId)
        // The device must belong to the logged-in user and the app instance to this device, so the
        // three returned resources form one chain.
        assertEquals(ConnectClient.userId, auth.device.data!!.relationships!!.user!!.data.id)
        assertEquals(ConnectClient.deviceId, auth.appInstance.data!!.relationships!!.device!!.data.id)
    }

    @Test
    fun registerAnonymouslyBootstrapsAGuestAndStoresItsToken() {
        // ConnectTest already initialised the client in @Before, but no token exists until a login
        // runs.
        assertTrue(ConnectClient.isInitialized())
        assertNull(ConnectClient.token)
        val auth = guest()
        assertLoggedIn(auth, "authorization_code")
        // After the guest bootstrap the server holds exactly one app instance, and it is the one
        // returned in auth.
        assertEquals(listOf(auth.appInstance.data!!.id), server.resources("app-instances").map { it["id"].asString })
    }

    @Test
    fun registerWithEmailCreatesTheUserAndLogsIn() {
        val auth = registerAnn()
        // registerAnn signs up with EMAIL, PASSWORD and the first name "Ann", which the next lines
        // read back.
        assertLoggedIn(auth, "password")
        assertEquals(EMAIL, auth.user.data!!.attributes!!.email)
        assertEquals("Ann", auth.user.data!!.attributes!!.firstName)
    }

    @Test
    fun loginWithEmailOnANewInstallCreatesAnAppInstanceAndThenFindsIt() {
        val ann = registerAnn()
        // Clearing the persisted token makes this a new install with no session, so the user
        // created by registerAnn has to be found by email.
        ConnectClient.tokenPersist.clear()
        // The login passes a captcha string and an extra header map; both are only passed through
        // here.
        val login = { await<ConnectResponse<AuthResources>> { cb -> loginWithEmail(cb, EMAIL, PASSWORD, "captcha", mapOf("x-brarilia-otp" to "123456")) }.ok() }
        val first = login()
        assertLoggedIn(first, "password")
        assertEquals(ann.user.data!!.id, first.user.data!!.id)
        // A second login on the same install returns the app instance made by the first login
        // instead of creating another.
        assertEquals(first.appInstance.data!!.id, login().appInstance.data!!.id)
    }

    @Test
    fun loginWithGoogle() {
        val auth = await<ConnectResponse<AuthResources>> { cb -> ConnectClient.loginWithGoogle(cb, "google-token", null, emptyMap()) }.ok()
        assertLoggedIn(auth, "gg_auth")
    }

    @Test
    fun loginWithFacebook() {
        val auth = await<ConnectResponse<AuthResources>> { cb -> loginWithFacebook(cb, "facebook-token") }.ok()
        assertLoggedIn(auth, "fb_auth")
    }

    @Test
    fun loginWithAppleTwiceIsTheSameUserAndAppInstance() {
        // Apple login takes the token, an empty second argument, a callback URL and null.
        val login = { await<ConnectResponse<AuthResources>> { cb -> loginWithApple(cb, "apple-token", "", "https://example.invalid/cb", null) }.ok() }
        val first = login()
        assertLoggedIn(first, "apl_auth")
        val second = login()
        // Logging in twice with the same provider token must resolve to the same user and reuse
        // the app instance.
        assertEquals(first.user.data!!.id, second.user.data!!.id)
        assertEquals(first.appInstance.data!!.id, second.appInstance.data!!.id)
    }

    @Test
    fun loginWithCustomTokenTwiceIsTheSameUserAndAppInstance() {
        val login = { await<ConnectResponse<AuthResources>> { cb -> ConnectClient.loginWithCToken(cb, "custom-token") }.ok() }
        val first = login()
        assertLoggedIn(first, "cktok_login")
        val second = login()
        assertEquals(first.user.data!!.id, second.user.data!!.id)
        assertEquals(first.appInstance.data!!.id, second.appInstance.data!!.id)
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        guest()
        await<ConnectResponse<Any>> { cb -> ConnectClient.logout(cb) }.ok()
        // Only the type of the reply is checked: after logout, me() on the same client must come
        // back as an Error.
        assertTrue(await<ConnectResponse<*>> { cb -> ConnectClient.me(cb) } is ConnectResponse.Error)
    }

    @Test
    fun meAndResendingTheVerificationEmail() {
        registerAnn()
        assertEquals(ConnectClient.userId, await { cb -> ConnectClient.me(cb) }.ok().data!!.id)
        // Resending returns the user, and the server records a single outbox line "verify-email
        // <address>". The outbox is empty at the start because a fresh BackendServer is built
        // before each test.
        assertEquals(EMAIL, await { cb -> resendEmailVerification(cb, "captcha") }.ok().data!!.attributes!!.email)
        assertEquals(listOf("verify-email $EMAIL"), server.outbox())
    }

    @Test
    fun devicesMineUpdatedListedFilteredAndDeleted() {
        guest()
        // createDevice is a suspend call, so it runs under runBlocking. It adds a second device
        // with hardware id "hw-2", which later brings the device count to two and gives the delete
        // step a target.
        val second = runBlocking { createDevice(ConnectClient.buildDeviceResource("hw-2")) }.data!!.id!!
        assertEquals(ConnectClient.deviceId, await { cb -> ConnectClient.myDevice(cb) }.ok().data!!.id)
        // The update sets locked to true and the API level to 35. The level comes back in the
        // free-form others map under "api_level".
        val updated = await { cb -> runBlocking { updateMyDeviceGuarded(cb, true, 35) } }.ok().data!!.attributes!!
        assertEquals(true, updated.locked)
        assertEquals(35, updated.others!!["api_level"].asInt)
        // With an empty filter list both devices are listed: the guest's own and "hw-2".
        assertEquals(2, await { cb -> ConnectClient.guardedGetDevices(cb, emptyList()) }.ok().data.size)
        // The sync variant's result is cast to DeviceResourceArray. Filtering on locked=true
        // leaves only this device, because only this device was updated.
        val locked = runBlocking { ConnectClient.guardedGetDevicesSync(listOf("locked" to "true")) }.ok() as com.brarilia.connect.model.DeviceResourceArray
        assertEquals(listOf(ConnectClient.deviceId), locked.data.map { it.id })
        await<ConnectResponse<Any>> { cb -> runDeleteDevice(cb, second) }.ok()
        // After the delete, the server keeps only the current device.
        assertEquals(listOf(ConnectClient.deviceId), server.resources("devices").map { it["id"].asString })
    }

    @Test
    fun deviceLocationsCreatedUpdatedReadAndListed() {
        guest()
        // The helper fixes the longitude at 13.4, the accuracy at 20 and the timestamp; only the
        // latitude and the address vary.
        val create = { lat: Double, address: String ->
            await<ConnectResponse<DeviceLocationResource?>?> { cb -> ConnectClient.createDeviceLocation(cb, lat, 13.4, address, 20, "2024-05-01T10:00:00Z") }.ok()!!
        }
        val berlin = create(52.5, "Berlin").data!!.id!!
        create(48.1, "Munich")
        // Updates the first location by its id with new coordinates, the address "Berlin Mitte",
        // accuracy 5 and a null timestamp.
        await { cb -> ConnectClient.runUpdateDeviceLocation(cb, 52.6, 13.5, "Berlin Mitte", 5, null, berlin) }.ok()
        val read = await { cb -> ConnectClient.getDeviceLocation(berlin, cb) }.ok().data!!
        assertEquals("Berlin Mitte", read.attributes!!.location!!.address)
        assertEquals(5, read.attributes!!.accuracy)
        // The location read back must be linked to ConnectClient.deviceId, which was never passed
        // to the create call.
        assertEquals(ConnectClient.deviceId, read.relationships!!.device!!.data.id)
        val listed = await { cb -> ConnectClient.guardedGetDeviceLocations(cb, listOf("device" to ConnectClient.deviceId)) }.ok()
        // Filtering on this device lists both locations, which shows the update changed a record
        // rather than adding one.
        assertEquals(2, listed.data.size)
    }

    @Test
    fun appInstancesCreatedUpdatedReadAndListed() {
        val auth = guest()
        val device2 = runBlocking { createDevice(ConnectClient.buildDeviceResource("hw-2")) }
        // A second app instance, PENDING with reg id "fcm-2", is created for the same user on the
        // "hw-2" device.
        val created = await { cb -> createAppInstance(cb, auth.user, device2, State.PENDING.value, JsonObject(), "fcm-2") }.ok().data!!.id!!
        // No instance id is passed here. The next line shows that the instance updated is this
        // client's own, now INACTIVE with reg id "fcm-1" and version "2.0.7".
        val updated = await { cb -> ConnectClient.runUpdateAppInstance(cb, State.INACTIVE, null, "fcm-1", "2.0.7") }.ok().data!!
        assertEquals(auth.appInstance.data!!.id, updated.id)
        // The state comes back as the lowercase string "inactive".
        assertEquals(listOf("inactive", "fcm-1", "2.0.7"), updated.attributes!!.let { listOf(it.state, it.regId, it.appVersion) })
        // The other instance still has its own reg id, so the update did not touch it.
        assertEquals("fcm-2", await { cb -> getAppInstanceAndReport(created, cb) }.ok().data!!.attributes!!.regId)
        assertEquals(2, await { cb -> getAppInstancesAndReport(emptyList(), cb) }.ok().data.size)
        // The DEVICE filter with this deviceId leaves only the updated instance, because the
        // second one sits on "hw-2".
        val mine = ConnectClient.getAppInstancesSync(listOf(ConnectClient.AppInstanceFilterOptions.DEVICE to ConnectClient.deviceId)).ok()
        assertEquals(listOf(updated.id), mine.data.map { it.id })
    }

    @Test
    fun pingSetsEveryAppInstanceOfThisServiceAndDeviceActive() {
        val auth = guest()
        // A second, pending instance is created on the same device and user.
        await { cb -> createAppInstance(cb, auth.user, auth.device, State.PENDING.value, JsonObject(), "fcm-2") }.ok()
        assertNotNull(await { cb -> ConnectClient.ping(cb) }.ok().data)
        // After a single ping both stored instances are "active", so the ping reaches every
        // instance of this device, not only the client's own.
        assertEquals(listOf("active", "active"), server.resources("app-instances").map { it["attributes"].asJsonObject["state"].asString })
    }

    @Test
    fun appEventsByCallbackAndSync() {
        val instance = guest().appInstance.data!!.id
        val params = JsonObject().apply { addProperty("server", "de-1") }
        await { cb -> ConnectClient.createAppEvent(cb, instance, "vpn", "connect", params, JsonArray()) }.ok()
        // The sync variant is given 0L and a null instance id. The stored timestamp checked below
        // shows that 0L is sent as the epoch instant "1970-01-01T00:00:00Z".
        runBlocking { createAppEventSync(0L, null, "vpn", "disconnect", params, JsonArray()) }.ok()
        val events = server.resources("app-events")
        assertEquals(listOf("connect", "disconnect"), events.map { it["attributes"].asJsonObject["name"].asString })
        assertEquals("1970-01-01T00:00:00Z", events[1]["attributes"].asJsonObject["timestamp"].asString)
        // Both events are linked to this device, even the second one, which was created without an
        // instance id.
        assertTrue(events.all { it["relationships"].asJsonObject["device"].asJsonObject["data"].asJsonObject["id"].asString == ConnectClient.deviceId })
    }

    @Test
    fun actionsCreatedUpdatedReadListedAndDeleted() {
        val instance = guest().appInstance.data!!.id!!
        // createAction reports a ConnectResponse<*>, so its result is cast to ActionResource.
        val create = { type: String ->
            await<ConnectResponse<*>> { cb -> ConnectClient.createAction(cb, ConnectClient.deviceId, instance, type, JsonObject()) }.ok() as ActionResource
        }
        val connect = create("connect").data!!.id!!
        create("disconnect")
        // Marks the "connect" action as "failed" with error code "E42" and a description; the
        // first and fifth arguments are left null.
        await { cb -> updateAction(cb, null, "E42", "tunnel failed", "failed", null, connect) }.ok()
        val read = await { cb -> getActionAndReport(connect, cb) }.ok().data!!.attributes!!
        // The action type is unchanged while the status and both error fields are replaced.
        assertEquals(listOf("connect", "failed", "E42", "tunnel failed"), listOf(read.actionType, read.status, read.errorCode, read.errorDescription))
        assertEquals(2, await { cb -> getActionsAndReport(listOf("device" to ConnectClient.deviceId), cb) }.ok().data.size)
        await<ConnectResponse<Any>> { cb -> runDeleteAction(cb, connect) }.ok()
        // Only the "disconnect" action is left on the server.
        assertEquals(1, server.resources("actions").size)
    }

    @Test
    fun licenceCreationIsRefusedAndTheListsStayEmpty() {
        guest()
        // The cast fails the test if creation succeeds. The refusal must carry status "403" and
        // code "license_refused".
        val refused = await { cb -> runCreateLicense(cb, "ACTIVATION-1") } as ConnectResponse.Error
        assertEquals(listOf("403", "license_refused"), listOf(refused.status, refused.code))
        // The callback listing and the sync listing are both empty, so the refused creation stored
        // nothing.
        assertTrue(await { cb -> ConnectClient.guardedGetLicenses(cb, emptyList()) }.ok().data.isEmpty())
        assertEquals(0, (runBlocking { ConnectClient.guardedGetLicensesSync(emptyList()) }.ok() as com.brarilia.connect.model.LicenseResourceArray).data.size)
    }

    @Test
    fun transactionsByCallbackAndSyncAreStored() {
        guest()
        // The reply's paymentGateway is "GOOG", although none of the arguments names a gateway.
        val first = await { cb -> runCreateTransaction(cb, EMAIL, "monthly", "token-1", APP_ID, "GPA.1", "4.99", "EUR", 1, "month", 1, "Subscription") }.ok()
        assertEquals("GOOG", first.data!!.attributes!!.paymentGateway)
        // The sync variant is given a 12-period interval with a null unit.
        runBlocking { runCreateTransactionSync(EMAIL, "yearly", "token-2", APP_ID, "GPA.2", "39.99", "EUR", 12, null, 1, "Subscription") }.ok()
        // Reads the list straight from the Retrofit service with awaitResponseBody, without the
        // ConnectResponse wrapper. The expected order is the order of creation.
        val listed = runBlocking { ConnectClient.service.getTransactions().awaitResponseBody() }
        assertEquals(listOf("GPA.1", "GPA.2"), listed.data.map { it.attributes!!.orderId })
    }

    @Test
    fun deploymentUrlsSentByEmailAndBySms() {
        guest()
        // The first deployment gives an email and an empty phone number, the second an empty email
        // and a phone number. The channel recorded in the outbox follows whichever of the two is
        // set.
        val byEmail = await { cb -> ConnectClient.createDeployment(cb, EMAIL, "", "ios", "vpn-ios") }.ok()!!.data!!.id
        val bySms = await { cb -> ConnectClient.createDeployment(cb, "", "+15550100", "ios", "vpn-ios") }.ok()!!.data!!.id
        val outbox = server.outbox()
        assertEquals(2, outbox.size)
        // Each outbox line starts with its channel and recipient and ends with /deploy/<id> of its
        // own deployment. The first argument prints the actual line if the check fails.
        assertTrue(outbox[0], outbox[0].startsWith("email $EMAIL ") && outbox[0].endsWith("/deploy/$byEmail"))
        assertTrue(outbox[1], outbox[1].startsWith("sms +15550100 ") && outbox[1].endsWith("/deploy/$bySms"))
    }

    @Test
    fun appsListedFilteredAndRead() {
        guest()
        // Both apps configured in ConnectTest's @Before are listed.
        assertEquals(2, await { cb -> ConnectClient.getApps(emptyList(), cb) }.ok().data.size)
        val ios = ConnectClient.getAppsSync(listOf(ConnectClient.AppFilterOptions.TYPE to "ios")).ok()
        // The TYPE filter "ios" leaves only "vpn-ios".
        assertEquals(listOf("vpn-ios"), ios.data.map { it.id })
        assertEquals(SERVICE, await { cb -> getAppAndReport(APP_ID, cb) }.ok().data!!.attributes!!.service)
        assertEquals("ios", ConnectClient.getAppSync("vpn-ios").ok().data!!.attributes!!.type)
    }
}
