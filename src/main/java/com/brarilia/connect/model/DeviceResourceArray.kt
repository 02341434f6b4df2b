/*
 * Binds ResourceArray to DeviceAttributes by passing that class token to its constructor.
 */
package com.brarilia.connect.model

class DeviceResourceArray : ResourceArray<DeviceAttributes>(DeviceAttributes::class.java)
