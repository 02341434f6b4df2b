/*
 * Holds four connection state strings, readable anywhere but reassignable only inside this object.
 */
package com.brarilia.wglib

object ConnectionStatus {
    var CONNECTED = "connected"
        private set
    var DISCONNECTED = "disconnected"
        private set
    var DISCONNECTING = "disconnecting"
        private set
    var CONNECTING = "connecting"
        private set
}
