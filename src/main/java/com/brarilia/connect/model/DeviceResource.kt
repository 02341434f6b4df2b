/*
 * Binds the generic Resource base to DeviceAttributes by passing its class token.
 */
package com.brarilia.connect.model

@Suppress("UNUSED")
class DeviceResource : Resource<DeviceAttributes>(DeviceAttributes::class.java)
