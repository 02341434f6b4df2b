package com.brarilia.connect.model

/**
 * Used to capsulate data returned from connect.
 */
sealed class ConnectResponse<out T> {

    /**
     * @param result the returned payload
     * @param code a returned error code. Not all response have it, in the API documentation it's marked as an 'internal-code'.
     * @param message the actual message string
     */
    data class Success<out T : Any>(
            val result: T,
            val code: String? = "",
            val message: String? = ""
    ) : ConnectResponse<T>()

    /**
     * @param status status of the error response. Usually it's System HTTP codes, but not always
     * @property detail more details about the error.
     * @property code internal code of the error
     * @property title can be used to show to the user
     * @property extraHeaders a placeholder for additional headers
     */
    data class Error(
            val status: String,
            val detail: String? = "",
            val code: String? = "",
            val title: String = "",
            val extraHeaders: Map<String, String> = emptyMap()
    ) : ConnectResponse<Nothing>()
}
