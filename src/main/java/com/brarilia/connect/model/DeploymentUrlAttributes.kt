/*
 * Optional appId and os attributes; Data.attributes builds an empty instance for DSL setup.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

data class DeploymentUrlAttributes(
        @SerializedName("appId")
        var appId: String? = null,
        @SerializedName("os")
        var os: String? = null
) : Attributes()
