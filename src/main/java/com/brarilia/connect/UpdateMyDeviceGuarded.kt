/*
 * Sends a partial update of the caller's own device through updateMyDevice. It builds a device
 * resource that holds only the attributes passed in. The outcome always goes to onResult and is
 * never thrown: a success is wrapped in Success, an HttpException is converted by parseError, and
 * any other exception is wrapped, logged and reported as an Error with code "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.Resources
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import retrofit2.HttpException

internal suspend fun CoroutineScope.updateMyDeviceGuarded(
    onResult: (ConnectResponse<DeviceResource>) -> Unit,
    lockedDevice: Boolean?,
    apiLevel: Int?
) {
    val name = "myDevice"

    try {
        val myDeviceResource = Resources.device {
            data {
                attributes {
                    // Null arguments leave their attribute unset, so a call with only apiLevel
                    // sets no locked value.
                    lockedDevice?.let { locked = it }
                    // Replaces others with a new object holding a single key; for example,
                    // apiLevel 30 gives {"api_level": 30}.
                    apiLevel?.let { level ->
                        others = JsonObject().apply { addProperty("api_level", level) }
                    }
                }
            }
        }
        updateMyDevice(myDeviceResource).let {
            onResult(ConnectResponse.Success(it))
        }
    } catch (ex: HttpException) {
        onResult(parseError(ex))
    } catch (ex: Exception) {
        wrapException(ex, DeviceResource::class).let {
            ConnectClient.logger.error("guardExceptions", "fatal exception executing '$name'", it)
            // The message embeds the wrapped exception's string form, so callers see the cause
            // without reading the log.
            onResult(ConnectResponse.Error("-1", null, null, "fatal exception executing '$name' $it"))
        }
    }
}
