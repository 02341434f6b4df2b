/*
 * Schedules and runs a periodic job that reports an app instance's state to a backend using stored
 * OAuth data. scheduleWorker serializes the given holder to JSON as worker input and enqueues
 * unique periodic work under one name. Each run, doWork rebuilds the holder from that JSON and
 * picks a token. It then calls OAuthController.updateAppInstanceState with itself as listener and
 * blocks on a one-shot latch until onUpdateSuccess or onUpdateError sets result.
 */
package com.brarilia.common.backend

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ActivePingWorker(context: Context, params: WorkerParameters) : Worker(context, params), AppInstanceUpdateListener {
    companion object {
        const val DATA_HOLDER_EXTRA = "data_holder_extra"
        val TAG: String = ActivePingWorker::class.java.simpleName

        private const val JOB_TAG = "active_ping_tag"

        fun scheduleWorker(context: Context, dataHolder: OAuthDataHolder): Boolean {
            // The holder is copied into OAuthDataHolderImplementation, the same class
            // getOAuthDataHolder reads back. The input JSON is therefore a snapshot of the values
            // at scheduling time, until scheduleWorker is called again.
            return try {
                // serialize incoming data holder as worker input
                val dataHolderExtra: Data = workDataOf(DATA_HOLDER_EXTRA to Gson().toJson(OAuthDataHolderImplementation(dataHolder)))

                val constraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // A 26-minute period with a 24-minute flex lets each run start anywhere from
                // minute 2 to minute 26 of its period, and only while a network is connected.
                val pingWork: PeriodicWorkRequest =
                    PeriodicWorkRequest.Builder(
                        ActivePingWorker::class.java,
                        TimeUnit.MINUTES.toSeconds(26), TimeUnit.SECONDS, // repeat interval
                        TimeUnit.MINUTES.toSeconds(24), TimeUnit.SECONDS  // flex interval
                    )
                        .setConstraints(constraints)
                        .setInputData(dataHolderExtra)
                        .build()

                // REPLACE cancels any request already queued under this name and enqueues this one
                // with the new input data.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(JOB_TAG, ExistingPeriodicWorkPolicy.REPLACE, pingWork)
                true
            } catch (e: Exception) {
                // The exception itself is not passed to the log, and callers only see false.
                Log.e(TAG, "Error schedule oe active ping")
                false
            }
        }

        fun cancelWorker(context: Context) {
            Log.d(TAG, "cancelWorker")
            WorkManager.getInstance(context).cancelUniqueWork(JOB_TAG)
        }
    }

    data class TokenRefreshedEvent(val dataHolder: OAuthDataHolder)

    private lateinit var oAuthController: OAuthController
    /**
     * Starts as failure and is overwritten by a listener callback before doWork returns it.
     */
    var result:Result = Result.failure()
    /**
     * With a count of one, the first callback releases doWork, and a later callback only
     * overwrites result.
     */
    private val updateDone = CountDownLatch(1)

    /**
     * Waits for the update's answer, so the returned Result is the one the callbacks below mark.
     */
    override fun doWork(): Result {
        Log.d(TAG, "doWork")

        val dataHolderString = inputData.getString(DATA_HOLDER_EXTRA)
        val oAuthDataHolder = getOAuthDataHolder(dataHolderString)

        // validate data holder content before we continue
        oAuthDataHolder?.let {
            oAuthController = OAuthController(oAuthDataHolder)

            // An empty permanent token falls back to the anonymous one. If both are empty, the
            // check below fails.
            val accessToken = if (oAuthDataHolder.permanentAccessToken.isEmpty()) {
                oAuthDataHolder.anonymousAccessToken
            } else {
                oAuthDataHolder.permanentAccessToken
            }
            val appInstanceId = oAuthDataHolder.appInstanceId

            // validate accessToken/appInstanceId before we continue
            if (accessToken.isNotEmpty() && appInstanceId.isNotEmpty()) {
                Log.d(TAG, "doWork - active ping at oe backend")
                oAuthController.updateAppInstanceState(appInstanceId, this)
                // await() has no timeout, so this worker thread stays blocked until a callback
                // counts the latch down.
                updateDone.await()
                return result
            }
        }
        // Missing or unparsable input, or an empty token or appInstanceId, ends the run as failure
        // without calling the backend.
        return Result.failure()
    }

    override fun onUpdateSuccess() {
        Log.d(TAG, "onUpdateSuccess, mark result as Success")
        result = Result.success()
        updateDone.countDown()
    }

    override fun onUpdateError() {
        Log.d(TAG, "onUpdateError, mark result as Error")
        result = Result.failure()
        updateDone.countDown()
    }

    /**
     * Deserializes received json string in a [OAuthDataHolderImplementation] object
     */
    private fun getOAuthDataHolder(dataHolderString: String?): OAuthDataHolder? {
        Log.d(TAG, "getOAuthDataHolder")
        // Null or empty input and JSON that Gson rejects both yield null.
        if (!dataHolderString.isNullOrEmpty()) {
            try {
                return Gson().fromJson(dataHolderString, OAuthDataHolderImplementation::class.java)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "getOAuthDataHolder failed", e)
            }
        }
        return null
    }
}
