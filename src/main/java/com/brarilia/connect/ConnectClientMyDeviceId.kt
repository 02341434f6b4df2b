package com.brarilia.connect

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to connectClient.deviceId; set fails for null or any non-String value.
 */
internal class ConnectClientMyDeviceId(connectClient: ConnectClient) : MutablePropertyReference0Impl(connectClient, ConnectClient::class.java, "deviceId", "getDeviceId()Ljava/lang/String;", 0) {
    public override fun `get`(): Any? {
        return (receiver as ConnectClient).deviceId
    }

    public override fun `set`(value: Any?) {
        (receiver as ConnectClient).deviceId = value as kotlin.String
    }
}
