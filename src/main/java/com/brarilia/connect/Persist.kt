/*
 * Generic storage contract: save may throw IOException, and load takes an optional default.
 */
package com.brarilia.connect

import java.io.IOException

interface Persist<T> {
    @Throws(IOException::class) fun save(value: T)
    fun load(defaultValue: T? = null): T?
    fun exists(): Boolean
    fun clear(): Boolean
}
