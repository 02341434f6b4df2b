/*
 * Blocking counterpart of getApps: the same filter-to-pair conversion runs inside runBlocking, so
 * the caller waits and receives the wrapped response as a return value instead of a callback.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.runBlocking

public fun ConnectClient.getAppsSync(filters: List<Pair<ConnectClient.AppFilterOptions, Any?>>): ConnectResponse<AppResourceArray> {
    return runBlocking {
        val functionName = "getAppsSync"
        guardExceptionsSync(AppResourceArray::class, functionName) {
            getApps(*filters.map { it.first.value to "${it.second}" }.toTypedArray())
        }
    }
}
