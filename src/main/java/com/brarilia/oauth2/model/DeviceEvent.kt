package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel
import com.gustavofao.jsonapi.Annotations.Type
import com.gustavofao.jsonapi.Models.Resource

/**
 * JSON:API resource of type "device-events"; device is sent as a relationship.
 */
@Type("device-events")
class DeviceEvent : Resource(), GSONModel {
    var device: Device? = null
    var hardware_id: String? = null
    var event_type: String? = null
    var event_date: String? = null
    var parameters: HashMap<String, String>? = null
}
