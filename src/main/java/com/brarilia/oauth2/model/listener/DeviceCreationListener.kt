/*
 * Callback pair for device creation, whose failure may arrive without any Volley error.
 */
package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

interface DeviceCreationListener {
    fun onDeviceCreationSuccess()
    fun onDeviceCreationError(error: VolleyError?)
}
