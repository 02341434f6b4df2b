/*
 * Models a JSON API document holding one data entry and optional meta, filled through receiver
 * lambdas. The transient class token is skipped by Gson and only seeds new Data objects.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Top-level JSON api document
 */
@ResourceTag
open class Resource<T : Attributes>(@Transient private val clazz: Class<T>,
                                    @SerializedName("data") var data: Data<T>? = null,
                                    @SerializedName("meta") var meta: Meta? = null) {

    fun data(setup: Data<T>.() -> Unit): Data<T> {
        val resourceData = Data(clazz).apply(setup)
        // Calling data again replaces the earlier entry instead of adding to it.
        this.data = resourceData
        return resourceData
    }

    fun meta(setup: Meta.() -> Unit): Meta {
        val resourceMeta = Meta().apply(setup)
        this.meta = resourceMeta
        return resourceMeta
    }

    override fun toString(): String {
        return if (data != null) {
            data.toString()
        } else ""
    }
}
