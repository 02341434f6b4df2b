package com.brarilia.connect

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound reference to connectClient.tokenPersist; set fails unless the value is a non-null
 * TokenPersist.
 */
internal class ConnectClientIsInitialized(connectClient: ConnectClient) : MutablePropertyReference0Impl(connectClient, ConnectClient::class.java, "tokenPersist", "getTokenPersist()Lcom/brarilia/connect/TokenPersist;", 0) {
    public override fun `get`(): Any? {
        return (receiver as ConnectClient).tokenPersist
    }

    public override fun `set`(value: Any?) {
        (receiver as ConnectClient).tokenPersist = value as com.brarilia.connect.TokenPersist
    }
}
