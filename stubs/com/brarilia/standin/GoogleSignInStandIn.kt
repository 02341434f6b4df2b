/*
 * Stand-in for Google's sign-in round trip (Google's account picker and servers can't be reached
 * here): signInResult is the answer Google's sign-in screen gives the app for the account the user
 * picks, an Intent carrying the signed-in account (with an id token issued to it, the same on each
 * sign-in while it lasts) and a success status, as GoogleSignIn.getSignedInAccountFromIntent reads it.
 */
package com.brarilia.standin

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import java.security.SecureRandom
import java.util.HexFormat
import org.json.JSONArray
import org.json.JSONObject

object GoogleSignInStandIn {
    private const val LIFETIME_SECONDS = 3600L
    private val random = SecureRandom()
    /** Account e-mail to its Google user id and its id token with the token's expiry (seconds). */
    private val accounts = mutableMapOf<String, Triple<String, String, Long>>()

    @Synchronized
    fun signInResult(email: String, displayName: String): Intent {
        val now = System.currentTimeMillis() / 1000
        val (id, idToken, expires) = accounts[email]?.takeIf { it.third > now }
            ?: Triple(accounts[email]?.first ?: (1..21).map { random.nextInt(10) }.joinToString(""), hex(32), now + LIFETIME_SECONDS)
                .also { accounts[email] = it }
        val account = GoogleSignInAccount.zaa(JSONObject()
            .put("id", id)
            .put("tokenId", idToken)
            .put("email", email)
            .put("displayName", displayName)
            .put("expirationTime", expires.toString())
            .put("obfuscatedIdentifier", hex(16))
            .put("grantedScopes", JSONArray(listOf("openid", "profile", "email")))
            .toString())
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.let { HexFormat.of().formatHex(it) }
}
