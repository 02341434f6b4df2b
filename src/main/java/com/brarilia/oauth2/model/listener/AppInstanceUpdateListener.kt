package com.brarilia.oauth2.model.listener

/**
 * Outcome of one app-instance state update.
 */
interface AppInstanceUpdateListener {
    fun onUpdateSuccess()
    fun onUpdateError()
}
