/*
 * Subclass of ConnectException that only wraps a cause, adding no members.
 */
package com.brarilia.connect

@Suppress("unused")
class ConnectActionResourceException(cause: Throwable) : ConnectException(cause)
