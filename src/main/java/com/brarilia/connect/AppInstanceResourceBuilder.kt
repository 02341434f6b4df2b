package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.UserResource

internal class AppInstanceResourceBuilder(private val user: UserResource, private val device: DeviceResource): (AppInstanceResource) -> Unit {

    override fun invoke(appInstance: AppInstanceResource) {

        appInstance.data {

            relationships {

                // A user or device without an id is left out of the relationships instead of
                // failing.
                user.data?.id?.let { this.user(it) }
                device.data?.id?.let { this.device(it) }
                app(ConnectClient.appId)

            }

            attributes {

                // New instances are always sent as active.
                state = "active"
                appVersion = ConnectClient.appVersion

            }

        }

    }


}
