package com.brarilia.connect

internal object BasicTokenFunction: () -> String {

    /**
     * Rebuilt on every call from the current ConnectClient credentials, never cached.
     */
    override fun invoke(): String = ConnectClient.buildBasicToken(
        ConnectClient.partnerId,
        ConnectClient.clientId,
        ConnectClient.clientSecret)

}
