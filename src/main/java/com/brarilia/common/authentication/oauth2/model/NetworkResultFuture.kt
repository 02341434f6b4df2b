/*
 * Turns a listener-based network call into a blocking Future. An instance is handed over as the
 * NetworkResultListener, and whichever callback fires stores the response or the VolleyError and
 * signals the finished condition. Threads blocked in get wake up under the same lock and either
 * return the JSON or throw. An error wins over a result when both are set, and cancellation is not
 * supported.
 */
package com.brarilia.common.authentication.oauth2.model

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

class NetworkResultFuture : Future<JSONObject>, NetworkResultListener {
  private val TAG = "NetworkResultFuture"

  private val lock: ReentrantLock = ReentrantLock()
  private val finished: Condition = lock.newCondition()
  private var resultReceived: Boolean = false
  private var result: JSONObject? = null
  private var error: VolleyError? = null

  override fun isDone(): Boolean = resultReceived || error != null

  override fun get(): JSONObject {
    try {
      // With no timeout, doGet waits until a callback arrives, so the TimeoutException branch
      // cannot be reached here.
      return doGet(null)
    } catch (e: TimeoutException) {
      throw AssertionError(e)
    }
  }

  override fun get(timeout: Long, unit: TimeUnit): JSONObject {
    // Timeouts are converted to milliseconds, so 2 SECONDS becomes 2000.
    return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit))
  }

  @Throws(TimeoutException::class)
  private fun doGet(timeoutMs: Long?): JSONObject {

    lock.lock()

    try {

      if (error != null) {
        throw ExecutionException(error)
      }

      if (resultReceived) {
        return result!!
      }

      if (timeoutMs == null) {
        while (error == null && !resultReceived) finished.await()
      } else if (timeoutMs > 0) {
        var remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // awaitNanos returns the time still left, so a spurious wakeup resumes with the remaining
        // budget instead of restarting the full timeout.
        while (error == null && !resultReceived && remainingNanos > 0) remainingNanos = finished.awaitNanos(remainingNanos)
      }

      if (error != null) {
        throw ExecutionException(error)
      }

      if (!resultReceived) {
        throw TimeoutException()
      }

      return result!!
    } finally {
      lock.unlock()
    }
  }

  @Synchronized
  override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

  @Synchronized
  override fun isCancelled(): Boolean = false

  @Synchronized
  override fun executeOnSuccess(response: JSONObject) {
    Log.d(TAG, "executeOnSuccess $response")
    result = response
    resultReceived = true
    lock.lock()
    try {
      finished.signal()
    } finally {
      lock.unlock()
    }
  }

  @Synchronized
  override fun executeOnError(error: VolleyError) {
    Log.d(TAG, "executeOnError $error")
    this.error = error
    lock.lock()
    try {
      finished.signal()
    } finally {
      lock.unlock()
    }
  }

}
