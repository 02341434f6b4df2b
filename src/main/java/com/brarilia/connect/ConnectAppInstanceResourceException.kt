/*
 * Wraps a cause throwable as a ConnectException, with no extra state.
 */
package com.brarilia.connect

@Suppress("unused")
class ConnectAppInstanceResourceException(cause: Throwable) : ConnectException(cause)
