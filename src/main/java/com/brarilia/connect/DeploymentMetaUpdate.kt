package com.brarilia.connect

import com.brarilia.connect.model.Meta

/**
 * deployment meta resource update
 */

class DeploymentMetaUpdate(
        private val emailAddress: String?,
        private val phone: String?
): (Meta) -> Unit {
    /**
     * Null values leave meta untouched; flags are only ever set to true here.
     */
    override fun invoke(meta: Meta) {
        if (emailAddress != null) {
            meta.email = emailAddress
            meta.sendEmail = true
        }
        if (phone != null) {
            meta.phoneNumber = phone
            meta.sendSms = true
        }
    }
}
