/*
 * Schedules a periodic job that pings the connect backend through ConnectClient and turns the
 * answer into the worker's Result. scheduleWorker enqueues unique periodic work that needs a
 * connected network and keeps any request already queued under the same name. reschedule cancels
 * first, so a new interval choice takes effect. doWork passes ConnectClient.ping a callback that
 * sets result to success or failure.
 */
package com.brarilia.common.backend

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.ConnectResponse
import java.util.concurrent.TimeUnit

/**
 * A work manager worker which pings the connect backend periodically.
 */
class LivePingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val TAG = "LivePingWorker"
        private const val JOB_TAG = "live_ping_tag"

        @JvmStatic
        fun reschedule(context: Context, debugMode: Boolean = false): Boolean {
            // scheduleWorker uses KEEP, so an existing request would otherwise stay on its old
            // interval. Cancelling first lets a switch between debug and normal mode apply.
            cancelWorker(context)
            return scheduleWorker(context, debugMode)
        }

        @JvmStatic
        fun scheduleWorker(context: Context, debugMode: Boolean = false): Boolean {
            Log.d(TAG, "scheduleWorker")

            return try {
                val constraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // In debug mode the period is WorkManager's shortest, 15 minutes, with a 5-minute flex,
                // so a run starts 10 to 15 minutes into each period. Normal mode uses 26 and 24 minutes.
                val repeatInterval = when {
                    debugMode -> TimeUnit.MILLISECONDS.toSeconds(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS)
                    else -> TimeUnit.MINUTES.toSeconds(26)
                }

                val flexInterval = when {
                    debugMode -> TimeUnit.MINUTES.toSeconds(5)
                    else -> TimeUnit.MINUTES.toSeconds(24)
                }

                val pingWork: PeriodicWorkRequest =
                    PeriodicWorkRequest.Builder(
                        LivePingWorker::class.java,
                        repeatInterval, TimeUnit.SECONDS, // repeat interval
                        flexInterval, TimeUnit.SECONDS // flex interval
                    )
                        .setConstraints(constraints)
                        .build()

                // KEEP leaves an already queued request untouched, and this call still returns
                // true in that case.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(JOB_TAG, ExistingPeriodicWorkPolicy.KEEP, pingWork)

                true
            } catch (e: Exception) {
                // Any exception from building or enqueuing is turned into false and is not itself
                // logged.
                Log.e(TAG, "error scheduling live ping")
                false
            }
        }

        @JvmStatic
        fun cancelWorker(context: Context) {
            Log.d(TAG, "cancelWorker")
            // Also called by reschedule; it removes whatever request is queued under this unique
            // name.
            WorkManager.getInstance(context).cancelUniqueWork(JOB_TAG)
        }
    }

    /**
     * Starts as failure and is changed only inside the ping callback.
     */
    var result: Result = Result.failure()

    override fun doWork(): Result {
        ConnectClient.ping { response ->
            result = when (response) {
                is ConnectResponse.Success -> {
                    Log.d(TAG, "live ping successful")
                    Result.success()
                }
                is ConnectResponse.Error -> {
                    Log.e(TAG, "live ping failed $response")
                    Result.failure()
                }
            }
        }

        return result
    }
}
