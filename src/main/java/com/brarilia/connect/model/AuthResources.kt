/*
 * Bundles user, device and app instance resources with an optional trusted token.
 */
package com.brarilia.connect.model

data class AuthResources(
    val user: UserResource,
    val device: DeviceResource,
    val appInstance: AppInstanceResource,
    val trustedToken: String? = null
)
