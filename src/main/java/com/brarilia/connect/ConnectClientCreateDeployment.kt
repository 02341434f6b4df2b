/*
 * Builds a deployment resource from the contact details, OS and app id, sends it with the client's
 * createDeployment call, and reports the outcome through onResult. HTTP failures are turned into a
 * response by parseError; any other exception is wrapped, logged and reported as an Error with
 * status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeploymentUrlResource
import com.brarilia.connect.model.Resources
import retrofit2.HttpException

suspend fun ConnectClient.createDeployment(onResult: (response: ConnectResponse<DeploymentUrlResource?>?) -> Unit, emailAddress: String, phone: String, system: String, applicationId: String) {
    val msg = "createDeployment"
    try {
        val resource = Resources.deployment {
            meta { resolve(emailAddress, phone) }

            data {
                attributes {
                    os = system
                    appId = applicationId
                }
            }
        }
        // This one-argument call resolves to the client's own createDeployment, not back into this
        // five-parameter extension.
        val result = createDeployment(resource)

        onResult(ConnectResponse.Success(result))
    } catch (e: HttpException) {
        val error = parseError(e)
        onResult(error)
    } catch (e: Exception) {
        val fatalLocal = e.wrapException(DeploymentUrlResource::class)
        logger.error("guardExceptions", "fatal exception executing '$msg'", fatalLocal)
        onResult(ConnectResponse.Error(status = "-1", detail = "fatal exception executing '$msg' $fatalLocal"))
    }
}
