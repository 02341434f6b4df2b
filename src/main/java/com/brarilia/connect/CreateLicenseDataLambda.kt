package com.brarilia.connect

import com.brarilia.connect.model.Data
import com.brarilia.connect.model.LicenseAttributes

internal class CreateLicenseDataLambda(private val activationCode: String) : Function1<Data<LicenseAttributes>, Unit> {
    override operator fun invoke(licenseData: Data<LicenseAttributes>) {
        // The label makes sure the argument is the captured code rather than a member of the
        // relationships receiver.
        licenseData.relationships { activationCode(this@CreateLicenseDataLambda.activationCode) }
    }
}
