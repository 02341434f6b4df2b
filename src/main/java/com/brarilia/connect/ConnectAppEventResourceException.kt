/*
 * ConnectException subclass whose sole constructor takes and forwards a cause throwable.
 */
package com.brarilia.connect

@Suppress("unused")
class ConnectAppEventResourceException(cause: Throwable) : ConnectException(cause)
