/*
 * Collects the named relationship links of a resource, each a nullable wrapper that starts as
 * null, with builder methods that fill one link from an id. The apps list has no builder and must
 * be assigned directly, and appInstance is written under the JSON key app-instance.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

@ResourceTag
data class Relationships(@SerializedName("partner") var partner: RelationshipResource? = null,
                         @SerializedName("app") var app: RelationshipResource? = null,
                         @SerializedName("apps") var apps: RelationshipResourceArray? = null,
                         @SerializedName("user") var user: RelationshipResource? = null,
                         @SerializedName("device") var device: RelationshipResource? = null,
                         @SerializedName("app-instance") var appInstance: RelationshipResource? = null,
                         @SerializedName("activation-code") var activationCode: RelationshipResource? = null) {

    /**
     * The partner id is fixed to "brarilia", and each builder replaces any earlier value of its
     * field.
     */
    fun brariliaPartner() {
        this.partner = RelationshipResource(RelationshipData("partners", "brarilia"))
    }

    fun device(id: String) {
        // Each builder fixes the type string itself, so callers pass only the id, and the type is
        // sent exactly as written here.
        this.device = RelationshipResource(RelationshipData("devices", id))
    }

    fun user(id: String) {
        this.user = RelationshipResource(RelationshipData("user", id))
    }

    fun app(id: String) {
        this.app = RelationshipResource(RelationshipData("app", id))
    }

    fun appInstance(id: String) {
        this.appInstance = RelationshipResource(RelationshipData("app-instances", id))
    }

    /**
     * The activation code itself becomes the relationship id.
     */
    fun activationCode(code: String) {
        this.activationCode = RelationshipResource(RelationshipData("activation-codes", code))
    }
}
