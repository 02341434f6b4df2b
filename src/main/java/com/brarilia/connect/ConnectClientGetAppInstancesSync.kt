/*
 * Blocks the calling thread until the app-instance lookup finishes, turning each typed filter into
 * a name-and-text pair and returning whatever guardExceptionsSync yields.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.runBlocking

public fun ConnectClient.getAppInstancesSync(filters: List<Pair<ConnectClient.AppInstanceFilterOptions, Any?>>): ConnectResponse<AppInstanceResourceArray> {
    return runBlocking {
        val functionName = "getAppInstancesSync"
        guardExceptionsSync(AppInstanceResourceArray::class, functionName) {
            // A null filter value is rendered by the string template as the text "null".
            getAppInstances(*filters.map { it.first.value to "${it.second}" }.toTypedArray())
        }
    }
}
