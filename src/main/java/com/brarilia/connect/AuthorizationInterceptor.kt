/*
 * Attaches a bearer token from TokenPersist to any request that lacks an Authorization header, and
 * adds JSON Accept and Content-Type headers to every request. On a 401 whose body names one of
 * three OAuth error codes, it refreshes the token through ConnectClient and retries the request
 * once. Requests that bring their own Authorization header and are marked OAuthRefresh are logged
 * and returned unchanged. If no token can be loaded, a 601 response is built locally. If the
 * refresh fails with status 602, the stored token is cleared and a local 602 is returned.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.EMPTY_OAUTH_TOKEN
import com.brarilia.connect.model.OAuthError
import com.brarilia.connect.model.OAuthToken
import com.google.gson.Gson
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

class AuthorizationInterceptor(
        private var tokenPersist: TokenPersist
) : Interceptor {
    private val UTF8 = Charset.forName("UTF-8")
    private val TAG = AuthorizationInterceptor::class.java.simpleName

    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // load token only for protected requests
        val needAddAuthorization = original.header("Authorization") == null
        // A missing stored token returns at once without calling the network; EMPTY_OAUTH_TOKEN
        // records that nothing was loaded here, which the refresh step checks later.
        val token: OAuthToken = if (needAddAuthorization) {
            tokenPersist.load() ?: return buildErrorResponse(601, original)
        } else {
            EMPTY_OAUTH_TOKEN
        }

        val request = original.newBuilder().apply {
            if (needAddAuthorization) {
                addHeader("Authorization", "Bearer ${token.accessToken}")

                ConnectClient.logger.debug(TAG, "Authorization header added")
            }

            // addHeader appends, so a request that already has Accept or Content-Type ends up with
            // both values.
            addHeader("Accept", "application/json")
            addHeader("Content-Type", "application/json")
        }.build()

        var response = chain.proceed(request)

        // check for invalid token error and try to refresh token
        if (response.code == 401) {
            val body = response.body

            // body needed for retrieving response code
            if (body == null) {
                return buildErrorResponse(601, request)
            }

            // Parse failures count as no code, and the real 401 is returned unchanged. A body of
            // unknown length (-1) is peeked whole.
            val responseCode = try {
                // peekBody copies without consuming, so the 401 body stays readable when the
                // response is returned unchanged.
                getResponseErrorCode(response, body.contentLength().let { if (it < 0) Long.MAX_VALUE else it })
            } catch (e: Exception) {
                null
            } ?: return response

            when (responseCode) {
                // Only these codes lead to a refresh; any other code, including "" from an empty
                // body, returns the 401 as is.
                INVALIDATED_TOKEN, INVALID_CLIENT, EXPIRED_TOKEN -> {}
                else -> return response
            }

            // for pre-authorized call, stop here
            if (request.header("OAuthRefresh") != null) {
                // The request body is read into a copy only for the log line below.
                var oauthToken: String? = null

                request.body?.let { body ->
                    oauthToken = try {
                        val buffer = Buffer()
                        body.writeTo(buffer)
                        buffer.readString(UTF8)
                    } catch (e: IOException) {
                        null
                    }
                }

                val authorization = if (request.header("Authorization") != null) "<present>" else null
                ConnectClient.logger.error(TAG, "pre-authorized call got 401($responseCode) (${request.url} authorization: $authorization body: $oauthToken)")
                return response
            }

            // When the caller supplied its own Authorization header, no token was loaded earlier,
            // so it is loaded now; if that fails, the 401 is closed and a 601 is returned.
            val currentToken =
                    if (token != EMPTY_OAUTH_TOKEN) token
                    else tokenPersist.load() ?: return buildErrorResponse(601, request).also { response.close() }

            // for stored token, try to refresh
            val newTokenResponse = ConnectClient.refreshTokenSync(currentToken)
            if (newTokenResponse is ConnectResponse.Success) {
                // retry original request only if token refreshed; the 401 is closed first
                response.close()
                // header() replaces the old Authorization value instead of adding a second one;
                // the retry happens once, and a second 401 goes back to the caller.
                response = chain.proceed(request.newBuilder()
                        .header("Authorization", "Bearer ${newTokenResponse.result.accessToken}")
                        .build())
            }
            // check for invalid token or expired refresh token
            else if (newTokenResponse is ConnectResponse.Error && newTokenResponse.status == 602.toString()) {
                // Other error statuses fall through, and the original 401 is returned.
                ConnectClient.logger.error(TAG, "OAuth token couldn't be refreshed(invalid token or expired refresh token)")
                this.tokenPersist.clear()
                response.close()

                return buildErrorResponse(602, request)
            }
        }

        return response
    }

    /** Try to extract response internal error code.
     *  Internal error codes might provide more context about auth error.
     */
    private fun getResponseErrorCode(response: Response, length: Long): String? {
        // Starting from "" means an empty body gives a non-null code that matches no refresh code;
        // a JSON null gives null, which the caller also treats as no refresh.
        var code: String? = ""

        val errorBody = response.peekBody(length)
        if (errorBody.contentLength() > 0) {
            code = gson.fromJson(errorBody.string(), OAuthError::class.java)?.error
        }

        return code
    }

    /** Return error response for missing or unusable auth token */
    private fun buildErrorResponse(code: Int, request: Request): Response {
        // The response never touches the network, and its body has an empty "error" field, so
        // parsing it yields no refresh code.
        return Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("Requires authorization")
                .body(ResponseBody.create("application/json".toMediaTypeOrNull(), """
                        {
                            "error": "",
                            "error_description": "This request needs authorization and no authorization could be loaded. Have you forgot to authenticate user/device? (${request.url}"
                        }
                    """.trimIndent()))
                .request(request)
                .build()
    }
}
