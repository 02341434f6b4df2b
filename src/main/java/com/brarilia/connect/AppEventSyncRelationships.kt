package com.brarilia.connect

import com.brarilia.connect.model.Relationships

/**
 * Adds the same links as createAppEvent: the app instance only when non-null, then user and
 * device.
 */
private class AppEventSyncRelationships(
    private val appInstanceId: String?,
    private val userId: String,
    private val deviceId: String
) : (Relationships) -> Unit {
    override fun invoke(relationships: Relationships) {
        appInstanceId?.let { relationships.appInstance(it) }
        relationships.user(userId)
        relationships.device(deviceId)
    }
}
