/*
 * Declares a ConnectException subtype that carries the given throwable as its cause.
 */
package com.brarilia.connect

@Suppress("unused")
class ConnectDeviceLocationResourceException(cause: Throwable) : ConnectException(cause)
