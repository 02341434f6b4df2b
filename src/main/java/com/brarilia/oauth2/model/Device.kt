/*
 * Model of a device as sent to the server in JSON:API form; annotated fields go out under
 * snake_case names, the rest under their property names.
 */
package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel
import com.brarilia.common.authentication.oauth2.model.Partner
import com.gustavofao.jsonapi.Annotations.SerialName
import com.gustavofao.jsonapi.Annotations.Type
import com.gustavofao.jsonapi.Models.Resource

/**
 * JSON:API resource of type "devices". Null fields are left out of the request.
 */
@Type("devices")
class Device : Resource(), GSONModel {
    var name: String? = null
    var os: String? = null
    var country: String? = null
    var brand: String? = null
    var model: String? = null
    @field:SerialName("hardware_id")
    var hardwareId: String? = null
    @field:SerialName("device_type")
    var deviceType: String? = null
    /**
     * os_type and os_version carry no SerialName because their property names already are the wire
     * names.
     */
    var os_type: String? = null
    var os_version: String? = null
    @field:SerialName("agent_version")
    var appVersion: String? = null
    var partner: Partner? = null
}
