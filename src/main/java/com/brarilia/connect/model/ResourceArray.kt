/*
 * Models a JSON API document with a list of data entries and optional meta; the transient class
 * token only seeds each new Data.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

@ResourceTag
open class ResourceArray<T : Attributes>(@Transient private val clazz: Class<T>,
                                         @SerializedName("data") var data: MutableList<Data<T>> = ArrayList(),
                                         @SerializedName("meta") var meta: Meta? = null) {

    fun data(setup: Data<T>.() -> Unit): Data<T> {
        val resourceData = Data(clazz).apply(setup)
        // Each call appends another entry, unlike meta, which replaces.
        this.data.add(resourceData)
        return resourceData
    }

    fun meta(setup: Meta.() -> Unit): Meta {
        val resourceMeta = Meta().apply(setup)
        this.meta = resourceMeta
        return resourceMeta
    }

    override fun toString(): String {
        return data.joinToString()
    }
}
