/*
 * Stand-in for Facebook's login round trip (the Facebook app or login dialog and Facebook's servers
 * can't be reached here): a Robolectric shadow of com.facebook.login.LoginManager. A login with read
 * permissions answers the registered callback the way Facebook would for the account signed in on
 * the device (`account`): a LoginResult with the access token issued to that account for the app,
 * the same token on each login while it lasts; with no account signed in the user cancels. Apply with
 * @Config(shadows = [ShadowFacebookLoginManager::class], instrumentedPackages = ["com.facebook.login"]).
 */
package com.brarilia.standin

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LoginManager::class)
class ShadowFacebookLoginManager {
    private var callback: FacebookCallback<LoginResult>? = null

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    @Implementation
    protected fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val callback = callback ?: return
        val user = account ?: return callback.onCancel()
        callback.onSuccess(LoginResult(token(user, permissions), permissions.toSet(), emptySet()))
    }

    companion object {
        /** The Facebook user id signed in on the device, or null. */
        @JvmStatic
        var account: String? = null

        /** The app's Facebook app id, for which the tokens are issued. */
        @JvmStatic
        var appId = "1000000000000001"

        private val random = SecureRandom()
        private val issued = mutableMapOf<String, AccessToken>()

        @Synchronized
        private fun token(user: String, permissions: Collection<String>): AccessToken {
            val now = Date()
            issued[user]?.takeIf { it.expires.after(now) && it.permissions.containsAll(permissions) }?.let { return it }
            val value = "EAA" + (1..40).map { "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"[random.nextInt(62)] }.joinToString("")
            val expires = Date(now.time + TimeUnit.DAYS.toMillis(60))
            return AccessToken(value, appId, user, permissions, emptyList(), emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, expires, now, expires)
                .also { issued[user] = it }
        }
    }
}
