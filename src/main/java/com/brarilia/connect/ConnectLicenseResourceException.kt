/*
 * Declares a ConnectException subtype that carries the given throwable as its cause.
 */
package com.brarilia.connect

@Suppress("unused")
class ConnectLicenseResourceException(cause: Throwable) : ConnectException(cause)
