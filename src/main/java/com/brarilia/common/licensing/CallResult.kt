/*
 * Call outcome: Success carries a non-null result, and Error carries an integer code and a
 * message.
 */
package com.brarilia.common.licensing

sealed class CallResult<out T : Any> {

    data class Success<out T : Any>(val result: T) : CallResult<T>()
    data class Error(val code: Int, val message: String) : CallResult<Nothing>()

}
