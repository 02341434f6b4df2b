package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse

/**
 * Callback receiving the outcome of a Connect call.
 */
typealias ConnectResponseBlock<T> = (ConnectResponse<T>) -> Unit
