/*
 * Checks the shared rules the jobs rely on: how parseError turns an HttpException into
 * ConnectResponse.Error, how expired or unrefreshable tokens are handled, that offline calls are
 * answered locally, and how transformFilters builds query keys. httpError builds Retrofit error
 * replies by hand, so that parsing is tested without the server. The remaining tests log in first
 * and then drive the BackendServer, mostly through me().
 */
package com.brarilia.connect

import android.content.Context
import android.net.ConnectivityManager
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.UserResource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

/** The rules the jobs rest on: error parsing, the token interceptor, the offline guard, filters. */
class ConnectRulesTest : ConnectTest() {

    private fun me(): ConnectResponse<UserResource> = await { cb -> ConnectClient.me(cb) }

    /**
     * Builds the raw OkHttp reply with the given code, the message "HTTP <code>" and the extra
     * headers. It wraps a JSON-typed body in Response.error and an HttpException, the exception
     * Retrofit raises for a non-2xx reply.
     */
    private fun httpError(code: Int, body: String, vararg headers: Pair<String, String>): HttpException {
        val raw = okhttp3.Response.Builder().code(code).message("HTTP $code").protocol(Protocol.HTTP_1_1)
            .request(Request.Builder().url("http://localhost/v2/me").build())
            .apply { headers.forEach { header(it.first, it.second) } }
            .build()
        return HttpException(Response.error<Any>(body.toResponseBody("application/json".toMediaType()), raw))
    }

    @Test
    fun parseErrorReadsTheApiErrorListTheOAuthErrorOrOnlyTheHttpStatus() {
        // From a JSON:API errors list only the first entry is used: its status, detail, code and
        // title fill the Error in that order, and the second entry is dropped.
        val apiError = parseError(httpError(422, """{"errors":[{"status":"422","code":"email_taken","title":"Taken","detail":"exists"},{"status":"400","detail":"x","title":"y"}]}"""))
        assertEquals(ConnectResponse.Error("422", "exists", "email_taken", "Taken"), apiError)
        // In an OAuth-style body, "error" becomes the code and "error_description" the detail,
        // while the title falls back to the HTTP message "HTTP 400". Of the two headers only the
        // token header is kept, with its name lowercased.
        val oauth = parseError(httpError(400, """{"error":"invalid_grant","error_description":"Wrong password"}""", "X-Brarilia-Token" to "trusted-1", "Other" to "no"))
        assertEquals(ConnectResponse.Error("400", "Wrong password", "invalid_grant", "HTTP 400", mapOf("x-brarilia-token" to "trusted-1")), oauth)
        // A non-JSON body yields only the status and the HTTP message.
        assertEquals(ConnectResponse.Error("502", null, null, "HTTP 502"), parseError(httpError(502, "<html>Bad gateway</html>")))
    }

    @Test
    fun aWrongPasswordGivesTheServersOAuthError() {
        registerAnn()
        val error = await<ConnectResponse<*>> { cb -> loginWithEmail(cb, EMAIL, "wrong", null, null) } as ConnectResponse.Error
        // A wrong password surfaces the server's OAuth error unchanged: 400, invalid_grant, and
        // the server's description as detail.
        assertEquals(listOf("400", "invalid_grant", "Wrong e-mail address or password"), listOf(error.status, error.code, error.detail))
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        guest()
        val before = ConnectClient.token!!
        // Once the server expires access tokens, me() must still succeed. A new access token with
        // the same grant type must then be stored, which shows a refresh happened and the call was
        // retried.
        server.expireAccessTokens()
        assertEquals(ConnectClient.userId, me().ok().data!!.id)
        val after = ConnectClient.token!!
        assertNotEquals(before.accessToken, after.accessToken)
        assertEquals(before.grantType, after.grantType)
        // a 401 of unknown length (chunked) is read too
        server.setChunkedReplies(true)
        server.expireAccessTokens()
        assertEquals(ConnectClient.userId, me().ok().data!!.id)
        assertNotEquals(after.accessToken, ConnectClient.token!!.accessToken)
    }

    @Test
    fun aTokenThatCantBeRefreshedGives602AndIsDroppedThenCallsGet601() {
        guest()
        // Tokens the server does not know make the refresh fail.
        ConnectClient.tokenPersist.save(ConnectClient.token!!.copy(accessToken = "unknown", refreshToken = "unknown"))
        // The first call gets "602" and the stored token is dropped, so the next call, which has
        // no token, gets "601".
        assertEquals("602", (me() as ConnectResponse.Error).status)
        assertNull(ConnectClient.token)
        assertEquals("601", (me() as ConnectResponse.Error).status)
    }

    @Test
    fun offlineCallsGet600AndAreNotSent() {
        guest()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The Robolectric shadow reports no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val before = server.resources("devices")
        val offline = await { cb -> kotlinx.coroutines.runBlocking { updateMyDeviceGuarded(cb, true, null) } } as ConnectResponse.Error
        // The offline call gets "600", the stored devices stay the same, and the token is kept, so
        // being offline does not end the session.
        assertEquals("600", offline.status)
        assertEquals(before, server.resources("devices"))
        assertNotNull(ConnectClient.token)
    }

    @Test
    fun filtersBecomeFilterQueryKeysAndTheLastOfARepeatedNameWins() {
        // Each filter name becomes a "filter[...]" key. The later DEVICE entry "d2" replaces "d1",
        // and an empty array gives an empty map.
        assertEquals(
            mapOf("filter[app.service]" to "vpn", "filter[device]" to "d2"),
            transformFilters(arrayOf(Filter.APPSERVICE to "vpn", Filter.DEVICE to "d1", Filter.DEVICE to "d2"))
        )
        assertEquals(emptyMap<String, String>(), transformFilters(emptyArray()))
    }
}
