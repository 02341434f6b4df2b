/*
 * Runs each login route of Authentication (anonymous, e-mail, Facebook, Google, purchase and
 * token) against the test server. It checks the local flags and stored profile, the device and
 * user records the server ends up holding, and the AuthSuccessEvent or AuthFailEvent posted. The
 * login helper turns each callback-style call into an outcome carrying either a user and
 * subscription or an errorCode and errorMessage. The error paths also check that a failed call
 * leaves the stored operation name and device id as they were.
 */
package com.brarilia.common

import com.brarilia.common.authentication.Authentication
import com.brarilia.common.authentication.models.UserProfile
import com.brarilia.common.backend.oe.BaseResponse
import com.brarilia.common.database.Settings
import com.brarilia.common.events.AuthFailEvent
import com.brarilia.common.events.AuthSuccessEvent
import com.brarilia.common.gcm.GCMRegistration
import com.brarilia.common.id.HardwareIdentifiers
import com.google.android.gms.plus.model.people.Person
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Legacy backend login (Authentication + AuthenticationCallback) and the push registration id. */
class LegacyLoginTest : CommonTest() {

    /**
     * The default argument is evaluated at each call, so it uses whatever device id is saved
     * locally at that moment; first throws if the server holds no such device.
     */
    private fun device(id: String? = Settings.readDeviceId()): JsonObject =
        server.resources("devices").first { it["id"].asString == id }

    /**
     * Follows the device's relationships.user.data.id to the user record and reads its e-mail, or
     * null when that record has none.
     */
    private fun ownerEmail(device: JsonObject): String? {
        val owner = device.getAsJsonObject("relationships")["user"].asJsonObject["data"].asJsonObject["id"].asString
        return server.resources("users").first { it["id"].asString == owner }.getAsJsonObject("attributes")["email"]?.asString
    }

    /**
     * Called with false, the form these tests use to register: a second call for the same e-mail
     * is refused with 409.
     */
    private fun register(email: String = EMAIL, password: String = PASSWORD) =
        login { Authentication.loginEmail(context, email, password, false, it) }

    @Test
    fun registerAnonymousStoresTheDeviceAndAGuest() {
        val outcome = login { Authentication.registerAnonymous(context, it) }
        assertNull(outcome.errorCode)
        assertTrue(Authentication.isAnonymous(context))
        assertFalse(Authentication.isRegistered(context))
        // The uid the server stores for an anonymous device is the BRARILIA hardware id.
        assertEquals(HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA), device().getAsJsonObject("attributes")["uid"].asString)
        assertEquals("register_anonymous", GeneralPrefs.getOeServerOperation(context))
        assertFalse(outcome.subscription!!.enabled)
        // Exactly one success event is posted for the guest registration.
        assertEquals(1, posted<AuthSuccessEvent>().size)
    }

    @Test
    fun emailRegistrationAndLoginStoreTheProfile() {
        assertNull(register().errorCode)
        val outcome = login { Authentication.loginEmail(context, EMAIL, PASSWORD, true, it) }
        assertEquals(EMAIL, outcome.user!!.email)
        assertTrue(Authentication.isRegistered(context))
        assertFalse(Authentication.isAnonymous(context))
        assertEquals(EMAIL, UserProfile.load()!!.email)
        assertEquals(EMAIL, ownerEmail(device()))
        // One AuthSuccessEvent per call, the registration and then the login, both for EMAIL.
        assertEquals(listOf(EMAIL, EMAIL), posted<AuthSuccessEvent>().map { it.user.email })
    }

    @Test
    fun facebookLoginMakesTheAccountFromTheFacebookProfile() {
        // The e-mail and names come from this Facebook details object rather than from separate
        // arguments.
        val details = JSONObject().put("email", "fay@example.invalid").put("first_name", "Fay").put("last_name", "Book")
        val outcome = login { Authentication.loginFacebook(context, "fb-1", "fb-access", details, it) }
        assertEquals("Fay", outcome.user!!.firstName)
        assertTrue(Authentication.isRegistered(context))
        assertEquals("fay@example.invalid", ownerEmail(device()))
    }

    @Test
    fun googleLoginSendsTheNamesOfTheProfile() {
        // Only the name parts are given; the test checks that lastName is taken from
        // getFamilyName.
        val person = object : Person {
            override fun getName() = object : Person.Name {
                override fun getGivenName() = "Gus"
                override fun getFamilyName() = "Goo"
            }
        }
        val outcome = login { Authentication.loginGoogle(context, "google-1", "google-access", person, it) }
        assertEquals("Goo", outcome.user!!.lastName)
        // Google gives no e-mail address here, so the account counts as anonymous.
        assertTrue(Authentication.isAnonymous(context))
    }

    @Test
    fun purchaseLoginLogsInButGrantsNoSubscription() {
        register()
        val outcome = login { Authentication.loginWithPurchase(context, EMAIL, PASSWORD, "GPA.1", "google", it) }
        assertEquals(EMAIL, outcome.user!!.email)
        // The purchase token and store name are sent, yet the outcome's subscription stays
        // disabled with no expiry date.
        assertFalse(outcome.subscription!!.enabled)
        assertNull(outcome.subscription!!.expireDate)
    }

    @Test
    fun tokenLoginNamesTheSameAccountEachTime() {
        val first = login { Authentication.loginToken(context, "ckt-1", it) }
        assertNull(first.errorCode)
        // The user count after the first token login; the second login with the same token must
        // not add a user.
        val users = server.resources("users").size
        login { Authentication.loginToken(context, "ckt-1", it) }
        assertEquals(users, server.resources("users").size)
        assertEquals("login_token", GeneralPrefs.getOeServerOperation(context))
    }

    @Test
    fun gcmRegistrationKeepsThePushIdAndSendsItToTheServer() {
        // A device must exist on the server before the push id can be stored on it as reg_key.
        login { Authentication.registerAnonymous(context, it) }
        GCMRegistration.getInstance().register(context, null)
        // Polls until the id is saved locally and the server's device holds that same value.
        awaitTrue { Settings.readGCMId() != null && device().getAsJsonObject("attributes")["reg_key"]?.asString == Settings.readGCMId() }
        awaitTrue { GeneralPrefs.isGcmRegistered(context) }
        // Sending again is answered by the server too.
        val response = await<BaseResponse> { done -> Authentication.sendRegistrationIdToServer(context, { done(it) }, { throw AssertionError("error $it") }) }
        assertTrue(response.isSuccess)
    }

    // Rules and error paths

    @Test
    fun wrongPasswordIsRefusedAndChangesNothing() {
        register()
        // Saved so the check below can show that a refused login leaves the stored operation name
        // unchanged.
        val operation = GeneralPrefs.getOeServerOperation(context)
        val outcome = login { Authentication.loginEmail(context, EMAIL, "wrong-password", true, it) }
        assertEquals(401, outcome.errorCode)
        // The error message takes the form "[code] message".
        assertEquals("[401] denied", outcome.errorMessage)
        assertEquals(401, posted<AuthFailEvent>().single().errorCode)
        assertEquals(operation, GeneralPrefs.getOeServerOperation(context))
        // Registering a taken e-mail is refused the same way.
        assertEquals(409, register().errorCode)
    }

    @Test
    fun registeredStaysSetAfterALaterGuestLogin() {
        register()
        login { Authentication.registerAnonymous(context, it) }
        assertTrue(Authentication.isAnonymous(context))
        // isRegistered stays true once set, so a device can count as anonymous and registered at
        // the same time.
        assertTrue(Authentication.isRegistered(context))
        assertTrue(Authentication.isUserIdentifiedByBackend(context))
    }

    @Test
    fun noRegistrationIdIsSentForAGuestDevice() {
        Settings.saveGCMId("push-id")
        var answered = false
        // Both callbacks set the same flag, so answered shows whether either one was called at
        // all.
        Authentication.sendRegistrationIdToServer(context, { answered = true }, { answered = true })
        assertFalse(Authentication.isUserIdentifiedByBackend(context))
        assertFalse(answered)
        // No device record means nothing was sent to the server.
        assertTrue(server.resources("devices").isEmpty())
    }

    @Test
    fun aRequestWithoutAnswerIsReportedWithCodeMinusOne() {
        // With the server stopped no reply arrives at all, which Authentication reports as -1.
        server.stop()
        val outcome = login { Authentication.registerAnonymous(context, it) }
        assertEquals(-1, outcome.errorCode)
        assertEquals(-1, posted<AuthFailEvent>().single().errorCode)
        // No device id is saved when registration fails.
        assertNull(Settings.readDeviceId())
    }
}
