/*
 * Binds the generic Resource base to DeviceLocationAttributes by passing its class token.
 */
package com.brarilia.connect.model

@Suppress("UNUSED")
class DeviceLocationResource : Resource<DeviceLocationAttributes>(DeviceLocationAttributes::class.java)
