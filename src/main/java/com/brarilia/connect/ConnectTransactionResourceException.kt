package com.brarilia.connect

/**
 * Only passes the cause on to ConnectException and adds no state.
 */
@Suppress("unused")
class ConnectTransactionResourceException(cause: Throwable) : ConnectException(cause)
