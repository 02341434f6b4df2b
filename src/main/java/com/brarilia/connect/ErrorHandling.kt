/*
 * Turns a Retrofit HttpException into a ConnectResponse.Error by reading the error body once and
 * matching it to one of two JSON shapes. A body with an "errors" key yields the first listed error
 * plus x-brarilia headers. Any other JSON object is read as an OAuth error. A missing body, a
 * non-object body or a parse failure falls through to a plain error built from the HTTP status.
 */
package com.brarilia.connect

import com.brarilia.connect.model.APIErrorsList
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.OAuthError
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import retrofit2.HttpException

@PublishedApi
internal fun parseError(httpException: HttpException): ConnectResponse.Error {

    if (httpException.response()?.errorBody() != null) {
        with(httpException.response()!!.errorBody()!!) {
            // Keeps only x-brarilia headers, with lowercased keys and the last value of a repeated
            // header.
            val headers = httpException.response()!!.headers().toMultimap()
                    .filter { it.key.startsWith("x-brarilia", true) }
                    .mapKeys { it.key.lowercase() }
                    .mapValues { it.value.last() }

            // Read into a local only once, because the body stream can be consumed a single time
            // and is reused in the log messages.
            val errorBody = this.string()
            try {
                val gson = Gson()
                val res = JsonParser().parse(errorBody)
                // A body that is valid JSON but not an object, such as an array, matches no branch
                // here and falls to the final return.
                if (res.isJsonObject) {
                    return if (res.asJsonObject.has("errors")) {
                        val error = gson.fromJson(res, APIErrorsList::class.java)
                        if (error.errors.isNotEmpty()) {
                            error.errors.first().let {
                                ConnectResponse.Error(it.status, it.detail, it.code ?: "", it.title, headers)
                            }
                        } else {
                            //here we should never reach as error should contain at least one element
                            ConnectResponse.Error(
                                    httpException.code().toString(),
                                    null,
                                    null,
                                    httpException.message())
                        }
                    } else {
                        // Here the HTTP status code, not a field from the body, becomes the
                        // status.
                        val errorOAuth = gson.fromJson(res, OAuthError::class.java)
                        ConnectResponse.Error(
                                httpException.code().toString(),
                                errorOAuth.errorDescription,
                                errorOAuth.error,
                                httpException.message(),
                                headers)
                    }
                }
            }catch (e: JsonSyntaxException) {
                ConnectClient.logger.error("HttpExceptionParser", "error parsing response from server ($errorBody)")
            } catch (e: Exception) {
                ConnectClient.logger.error("HttpExceptionParser", "general error ($errorBody)")
            }
        }
    }
    // Fallback that carries no headers; for a 404 the status is "404".
    return ConnectResponse.Error(httpException.code().toString(), null, null, httpException.message())
}

/**
 * JvmName is needed because this extension and the top-level parseError would otherwise both
 * compile to the same static parseError(HttpException) signature.
 */
@PublishedApi
@JvmName("parseErrorOf")
internal fun HttpException.parseError(): ConnectResponse.Error = parseError(this)
