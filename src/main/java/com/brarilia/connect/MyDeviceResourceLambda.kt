package com.brarilia.connect

import com.brarilia.connect.model.DeviceResource

/**
 * Fills a DeviceResource's data through MyDeviceDataLambda, which reads values from outer.
 */
internal class MyDeviceResourceLambda(val outer: MyDeviceUpdate) : (DeviceResource) -> Unit {
    override fun invoke(resource: DeviceResource) {
        resource.data(MyDeviceDataLambda(this))
    }
}
