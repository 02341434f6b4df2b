/*
 * Binds ResourceArray to DeviceLocationAttributes by passing that class token to its constructor.
 */
package com.brarilia.connect.model

class DeviceLocationResourceArray : ResourceArray<DeviceLocationAttributes>(DeviceLocationAttributes::class.java)
