package com.brarilia.connect

import com.brarilia.connect.model.UserResource

internal class UserResourceBuilder(private val emailAddress: String?, private val pwd: String?, private val name: String?): (UserResource) -> Unit {

    override fun invoke(user: UserResource) {

        user.data {

            relationships {

                brariliaPartner()

            }

            attributes {

                language = "en"

                // Null arguments leave their fields unset rather than setting them to null.
                emailAddress?.let { email = it }
                pwd?.let { password = it }
                name?.let { firstName = it }

                // Consent is stamped with the build time as a UTC string.
                gdprConsent = ConnectClient.convertTimestampToUTCFormatString(System.currentTimeMillis())

            }
        }
    }


}
