package com.brarilia.oauth2.model

import com.brarilia.common.GSONModel
import com.brarilia.common.authentication.oauth2.model.Partner
import com.gustavofao.jsonapi.Annotations.Type
import com.gustavofao.jsonapi.Models.Resource

/**
 * JSON:API resource of type "users", sent when an anonymous user is created or a user registers.
 * Null fields are left out of the request.
 */
@Type("users")
class User : Resource(), GSONModel {
    var email: String? = null
    var password: String? = null
    var country: String? = null
    var language: String? = null
    var gdpr_consent: String? = null
    var partner: Partner? = null
}
