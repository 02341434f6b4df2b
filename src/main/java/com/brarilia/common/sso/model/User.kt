/*
 * Builds a flat User from a nested UserResource, returning null when the resource lacks data or
 * attributes.
 */
package com.brarilia.common.sso.model

import com.brarilia.connect.model.UserResource

data class User(
    val email: String?,
    val crmId: String? = null,
    val firstName: String?,
    val lastName: String?,
    val profilePicUrl: String?,
    val gdprConfirmed: Boolean
) {
    companion object {
        @JvmStatic
        fun fromUserResource(resource: UserResource): User? {
            val data = resource.data ?: return null
            val attributes = data.attributes ?: return null

            return User(
                attributes.email,
                attributes.crmId,
                attributes.firstName,
                attributes.lastName,
                attributes.profilePicSmallUrl,
                !attributes.gdprConfirm.isNullOrEmpty()
            )
        }
    }
}
