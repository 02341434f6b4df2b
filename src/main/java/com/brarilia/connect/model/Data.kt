package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

import java.io.InvalidClassException

/**
 * Wraps the resource object and provides a more structured interface for working with it.
 *
 * @property clazz is used internally to pass a type to attributes
 * @property attributes generic objects which represent a payload.
 * @property relationships is an object containing references to other resources
 * @property type resource type.
 * @property id resource id (optional)
 */
@ResourceTag
data class Data<T : Attributes>(
        @Transient
        private val clazz: Class<T>,
        @SerializedName("relationships")
        var relationships: Relationships? = null,
        @SerializedName("attributes")
        var attributes: T? = null,
        @SerializedName("type")
        var type: String? = null,
        @SerializedName("id")
        var id: String? = null
) {

    /**
     * Only these attribute classes can be built. Any other clazz makes attributes() throw
     * InvalidClassException, so each new Attributes subtype needs a branch here.
     */
    private fun newAttributesInstance(): Attributes = when (clazz) {
        UserAttributes::class.java -> UserAttributes()
        DeviceAttributes::class.java -> DeviceAttributes()
        AppInstanceAttributes::class.java -> AppInstanceAttributes()
        ActionAttributes::class.java -> ActionAttributes()
        TransactionAttributes::class.java -> TransactionAttributes()
        AppEventAttributes::class.java -> AppEventAttributes()
        DeviceLocationAttributes::class.java -> DeviceLocationAttributes()
        DeploymentUrlAttributes::class.java -> DeploymentUrlAttributes()
        LicenseAttributes::class.java -> LicenseAttributes()
        AppAttributes::class.java -> AppAttributes()
        else -> throw InvalidClassException("Can't find constructor for the specified type of attributes ")
    }

    /**
     * Allows to configure the Relationships attribute using DSL style
     */
    fun relationships(setup: Relationships.() -> Unit): Relationships {
        // Always starts from a fresh Relationships, so earlier values are replaced, not merged.
        val relationships = Relationships()
        setup(relationships)
        // Assigned only after setup returns, so an exception in setup leaves the previous
        // relationships in place.
        this.relationships = relationships
        return relationships
    }

    /**
     * Allows to configure the Resource attributes using DSL style
     */
    fun attributes(setup: T.() -> Unit): T {
        // The unchecked cast holds because each branch above returns an instance of exactly the
        // matching clazz.
        @Suppress("UNCHECKED_CAST") val attributes = newAttributesInstance() as T
        setup(attributes)
        this.attributes = attributes
        return attributes
    }
}
