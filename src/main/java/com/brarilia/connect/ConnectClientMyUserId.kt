package com.brarilia.connect

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to connectClient.userId; set fails for null or any non-String value.
 */
internal class ConnectClientMyUserId(connectClient: ConnectClient) : MutablePropertyReference0Impl(connectClient, ConnectClient::class.java, "userId", "getUserId()Ljava/lang/String;", 0) {
    public override fun `get`(): Any? {
        return (receiver as ConnectClient).userId
    }

    public override fun `set`(value: Any?) {
        (receiver as ConnectClient).userId = value as kotlin.String
    }
}
