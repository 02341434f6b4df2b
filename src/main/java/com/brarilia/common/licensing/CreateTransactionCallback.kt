/*
 * Outcome of creating a transaction: an expiration date on success, otherwise an error code and
 * message.
 */
package com.brarilia.common.licensing

interface CreateTransactionCallback {
    fun onCreateTransactionSuccess(expirationDate: String)
    fun onCreateTransactionError(errorCode: Int, errorMessage: String)
}
