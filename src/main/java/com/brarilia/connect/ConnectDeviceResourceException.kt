/*
 * Declares a ConnectException subtype that carries the given throwable as its cause.
 */
package com.brarilia.connect

class ConnectDeviceResourceException(cause: Throwable) : ConnectException(cause)
