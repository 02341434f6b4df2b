package com.brarilia.connect

import com.brarilia.connect.model.LicenseResource

/**
 * Builder block for a license resource. It fills only the data section.
 */
internal class CreateLicenseResourceLambda(private val activationCode: String) : Function1<LicenseResource, Unit> {
    override operator fun invoke(licenseResource: LicenseResource) {
        licenseResource.data(CreateLicenseDataLambda(activationCode))
    }
}
