/*
 * Fetches one app by id, blocking the caller inside runBlocking until guardExceptionsSync returns
 * its wrapped response.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.runBlocking

public fun ConnectClient.getAppSync(id: String): ConnectResponse<AppResource> {
    return runBlocking {
        val functionName = "getAppSync"
        guardExceptionsSync(AppResource::class, functionName) {
            getApp(id)
        }
    }
}
