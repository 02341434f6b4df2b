/*
 * OkHttp interceptor that stops requests when the device reports no active network. In that case
 * it returns a synthetic response with status 600 and a JSON error body, and chain.proceed is
 * never called. The check runs only if ACCESS_NETWORK_STATE was granted when the interceptor was
 * built. Otherwise every request passes through unchecked.
 */
package com.brarilia.connect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

internal class ConnectivityInterceptor(appContext: Context) : Interceptor {

    private val connectivityManager = appContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Evaluated once, at construction, so a permission granted later has no effect. It guards
     * hasInternet, because reading the network state without this permission is refused.
     */
    private val canCheck = appContext.checkPermission(
        Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()
    ) == PackageManager.PERMISSION_GRANTED

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (canCheck && !hasInternet()) {
            return buildNoConnectionResponse(request)
        }

        return chain.proceed(request)
    }

    /**
     * A null active network counts as offline.
     */
    private fun hasInternet() = connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false

    private fun buildNoConnectionResponse(request: Request): Response {
        return Response.Builder().apply {
            // Code 600 is outside the standard 1xx–5xx range, so callers can tell this local
            // failure apart from any real server status.
            protocol(Protocol.HTTP_1_1)
                .code(600)
                .message("Requires internet connection")
                .body(
                    ResponseBody.create(
                        "application/json".toMediaTypeOrNull(),
                        "{\n    \"error\": \"\",\n    \"error_description\": \"This request needs internet connection to proceed. Check device's internet access!\"\n}"
                    )
                )
        }.request(request).build()
    }
}
