package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.LicenseResource
import com.brarilia.connect.model.Resources

/**
 * Create a license from an activation code.
 *
 * @param activationCode the activation code of the license
 * @param onResult the callback receiving the result
 */
suspend fun runCreateLicense(
    onResult: ConnectResponseBlock<LicenseResource>,
    activationCode: String
) = ConnectClient.guardExceptions(onResult, "createLicense") {
    // Builder block for a license resource. It fills only the data section.
    val initialResource = Resources.license {
        data { relationships { activationCode(activationCode) } }
    }
    // The resource returned by createLicense is reported, not initialResource, which holds only
    // the activation code set here.
    val latestResource = createLicense(initialResource)
    ConnectResponse.Success(latestResource)
}
