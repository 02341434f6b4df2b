/*
 * Starts the app listing on a GlobalScope coroutine and returns at once, so nothing is returned
 * here; onResult is handed to guardExceptions, which runs on a coroutine thread rather than the
 * caller's.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

public fun ConnectClient.getApps(
    filters: List<Pair<ConnectClient.AppFilterOptions, Any?>>,
    onResult: (result: ConnectResponse<AppResourceArray>) -> Unit
) {
    GlobalScope.launch {
        val functionName = "getApps"
        guardExceptions(
            AppResourceArray::class,
            functionName,
            onResult
        ) {
            // Resolves to the vararg getApps overload rather than this extension, whose parameters
            // differ.
            getApps(*filters.map { it.first.value to "${it.second}" }.toTypedArray())
        }
    }
}
