/*
 * Runs once in the background, when a network is available, to register the stored hashed BRARILIA
 * id with the backend. scheduleWorker enqueues unique work with KEEP, so repeated calls from getId
 * leave one request in place. updateUID needs the Settings database, a server device id other than
 * "0", the hashed id and an access token. It sends a PUT, blocks up to four seconds for the reply,
 * saves any device id returned, removes the legacy ids and posts ServerUIDUpdatedEvent. Each
 * missing input or failure returns retry, so WorkManager runs the work again later.
 */
package com.brarilia.common.id

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.oe.OeRequest
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.database.Settings
import com.brarilia.common.events.ServerUIDUpdatedEvent
import com.brarilia.common.id.models.UidUpdatePayload
import com.brarilia.common.id.models.UidUpdateResponse
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.utils.HardwareId
import de.greenrobot.event.EventBus
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Sends the stored hashed BRARILIA id to the backend under the server device id kept in Settings,
 * then drops the legacy ids.
 */
class UpdateUIDWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    /**
     * Assigned from a completed response before it is read.
     */
    private lateinit var receivedDeviceId: String

    override fun doWork(): Result {
        val result = updateUID(applicationContext)

        Log.d(TAG, "onRunJob result: $result")
        return result
    }

    /**
     * Reads the server device id from the database and the current id from the preferences.
     * If both exist, sends the current id to /devices/{serverDeviceId}.
     *
     * @return Result.success() when the request completed, Result.retry() otherwise.
     */
    private fun updateUID(context: Context): Result {
        val serverDeviceId: String?
        val currentId: String?
        val accessToken: String?

        if (!Settings.isAvailable()) {
            // Returning retry rather than failure keeps the update from being dropped while
            // Settings is not ready.
            return Result.retry()
        }

        serverDeviceId = Settings.readDeviceId()
        currentId = SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID)
        accessToken = AccessTokenUtil.generateToken()

        // All four conditions must hold; otherwise control falls through to the error log and a
        // retry.
        if (!TextUtils.isEmpty(serverDeviceId) &&
            !TextUtils.isEmpty(currentId) &&
            INVALID_SERVER_ID != serverDeviceId && !TextUtils.isEmpty(accessToken)) {
            val backendEndpoint = Backend.BACKEND_URL
            // Every "/android" in the base URL is removed before the path is appended, so a base
            // ending in "X/android/" yields "X/devices/<serverDeviceId>?access_token=<token>".
            val queryString = String.format(
                DEVICES_ENDPOINT,
                backendEndpoint.replace("/android", ""), serverDeviceId, accessToken
            )
            // Only the part before '?' is logged, which keeps the access token out of the log.
            Log.d(TAG, "updateUID requestUrl: ${queryString.substringBefore('?')}")

            val uidUpdatePayload = UidUpdatePayload(currentId)
            // The future acts as both the success and the error listener, so a Volley error
            // surfaces from get() as an ExecutionException.
            val future = RequestFuture.newFuture<UidUpdateResponse>()
            val request = OeRequest(
                Request.Method.PUT, queryString, uidUpdatePayload,
                UidUpdateResponse::class.java, future, future
            )

            OeRequestQueue.getInstance(context).add(request)

            try {
                // blocking call
                val response = future.get(4000, TimeUnit.MILLISECONDS)
                if (null != response) {
                    receivedDeviceId = response.deviceId

                    if (!TextUtils.isEmpty(receivedDeviceId)) {
                        Log.d(
                            TAG, String.format(
                                "serverDeviceId=%s receivedServerDeviceId=%s",
                                serverDeviceId, receivedDeviceId
                            )
                        )
                        // The device id returned by the server replaces the stored one, so later
                        // runs address that id.
                        Settings.saveDeviceId(receivedDeviceId)
                    }
                }

                // This runs on any completed response, even one without a device id. After it,
                // getId(BRARILIA) no longer schedules this worker.
                HardwareId.clearOldIds(context)
                HardwareIdentifiers.clearRpcHardwareId(context)

                // Posted only after the legacy ids are cleared, so subscribers see the updated
                // state.
                EventBus.getDefault().post(ServerUIDUpdatedEvent())
                return Result.success()
            } catch (e: InterruptedException) {
                Log.d(TAG, "updateUID failed", e)
                return Result.retry()
            } catch (e: ExecutionException) {
                Log.d(TAG, "updateUID failed", e)
                return Result.retry()
            } catch (e: TimeoutException) {
                Log.d(TAG, "updateUID failed", e)
                return Result.retry()
            } catch (e: Exception) {
                Log.d(TAG, "updateUID failed", e)
                return Result.retry()
            }
        }

        // Reports which input was missing; the token appears only as whether it is empty.
        Log.e(
            TAG, "updateUID failed. serverDeviceId: " + serverDeviceId + ", currentId: " + currentId +
                    ", accessToken empty: " + TextUtils.isEmpty(accessToken)
        )
        return Result.retry()
    }

    companion object {
        private const val DEVICES_ENDPOINT = "%sdevices/%s?access_token=%s"
        private const val JOB_UPDATE_UID_TAG = "update_uid_service_tag"
        private const val INVALID_SERVER_ID = "0"

        val TAG = UpdateUIDWorker::class.java.simpleName

        @JvmStatic
        fun scheduleWorker(context: Context) {
            Log.d(TAG, "scheduleWorker")

            // CONNECTED holds the request until a network is available; KEEP below ignores a new
            // request while one with the same name is pending or running.
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val updateUIDWorkRequest = OneTimeWorkRequest.Builder(UpdateUIDWorker::class.java)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    JOB_UPDATE_UID_TAG,
                    ExistingWorkPolicy.KEEP,
                    updateUIDWorkRequest
                )

        }
    }
}
