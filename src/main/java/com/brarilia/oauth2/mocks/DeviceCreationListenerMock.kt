/*
 * Implements DeviceCreationListener with empty callbacks, so device-creation results are accepted
 * and ignored.
 */
package com.brarilia.oauth2.mocks

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener

class DeviceCreationListenerMock : DeviceCreationListener {
    override fun onDeviceCreationError(error: VolleyError?) {
    }

    override fun onDeviceCreationSuccess() {
    }
}
