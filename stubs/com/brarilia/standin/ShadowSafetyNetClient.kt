/*
 * Stand-in for the reCAPTCHA round trip of com.google.android.gms.safetynet.SafetyNetClient (Google
 * Play services and Google's reCAPTCHA service can't be reached here). verifyWithRecaptcha plays the
 * user passing the challenge: a site key gives a fresh token, an empty one fails as Google does
 * (RECAPTCHA_INVALID_SITEKEY). ShadowGoogleApi keeps the client from connecting to Play services,
 * which aren't on this device. Apply them with
 * @Config(shadows = [ShadowSafetyNetClient::class, ShadowGoogleApi::class],
 *     instrumentedPackages = ["com.google.android.gms.safetynet", "com.google.android.gms.common.api"]).
 */
package com.brarilia.standin

import android.content.Context
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.StatusExceptionMapper
import com.google.android.gms.common.api.Status
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.safetynet.SafetyNetClient
import com.google.android.gms.safetynet.SafetyNetStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SafetyNetClient::class)
class ShadowSafetyNetClient : ShadowGoogleApi() {

    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun verifyWithRecaptcha(siteKey: String): Task<SafetyNetApi.RecaptchaTokenResponse> {
        if (siteKey.isBlank()) return Tasks.forException(ApiException(Status(SafetyNetStatusCodes.RECAPTCHA_INVALID_SITEKEY)))
        val token = "recaptcha-" + UUID.randomUUID()
        val result = object : SafetyNetApi.RecaptchaTokenResult {
            override fun getTokenResult() = token
            override fun getStatus() = Status.RESULT_SUCCESS
        }
        return Tasks.forResult(SafetyNetApi.RecaptchaTokenResponse().apply { setResult(result) })
    }
}

@Implements(GoogleApi::class)
open class ShadowGoogleApi {
    @Implementation
    protected fun __constructor__(context: Context, api: Api<*>, options: Api.ApiOptions?, mapper: StatusExceptionMapper) {
    }

    @Implementation
    protected fun __constructor__(context: Context, api: Api<*>, options: Api.ApiOptions?, settings: GoogleApi.Settings) {
    }
}
