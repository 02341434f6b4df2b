package com.brarilia.connect

/**
 * Evaluated on each call, so ConnectClient.appContext must already be set.
 */
internal object AppVersionFunction: () -> String {
    override fun invoke(): String = getAppVersion(ConnectClient.appContext)
}
