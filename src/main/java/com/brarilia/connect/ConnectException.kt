package com.brarilia.connect

/**
 * Base of the Connect*ResourceException types; wraps the failure that stopped a Connect call.
 */
open class ConnectException(cause: Throwable) : Exception(cause)
