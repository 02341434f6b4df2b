/*
 * Runs a SafetyNet reCAPTCHA check for the given site key (passed as token) and hands the result
 * to a ReCaptchaListener. A success passes the returned token result on. A failure passes either
 * the ApiException status code or Int.MIN_VALUE.
 */
package com.brarilia.oauth2.controller

import android.content.Context
import android.util.Log
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import java.util.concurrent.Executor

class ReCaptchaController {

    private val TAG = "ReCaptchaController"

    fun verifyWithRecaptcha(
        activity : Context,
        token : String,
        reCaptchaListener: ReCaptchaListener){

        // Every callback is started on a new Thread, so the listener is never called on the main
        // thread and must post any UI work back itself.
        val executor = Executor { command ->
            Log.d(TAG, "Executor init")
            Thread(command).start()
        }

        val client = SafetyNet.getClient(activity)

        client.verifyWithRecaptcha(token)
            .addOnSuccessListener(executor) { response ->
                Log.d(TAG, "Captcha success, token is ${response.tokenResult}")
                reCaptchaListener.onCaptchaSuccess(response.tokenResult)
            }.addOnFailureListener(executor) { e ->
                if (e is ApiException) {
                    Log.d(TAG, "Error ApiException: ${CommonStatusCodes.getStatusCodeString(e.statusCode)}")
                    reCaptchaListener.onCaptchaError(e.statusCode)
                } else {
                    Log.d(TAG, "Error Unknown: ${e.message}")
                    // Int.MIN_VALUE marks failures that carry no status code, keeping them apart
                    // from CommonStatusCodes values.
                    reCaptchaListener.onCaptchaError(Int.MIN_VALUE)
                }
            }


    }

}
