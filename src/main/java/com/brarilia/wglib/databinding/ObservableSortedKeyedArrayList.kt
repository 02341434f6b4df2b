package com.brarilia.wglib.databinding

import com.brarilia.vpn.wireguard.databinding.Keyed

/**
 * A list of keyed elements kept in the order of their keys, looked up by key.
 */
class ObservableSortedKeyedArrayList<K : Comparable<K>, E : Keyed<out K>> : ArrayList<E>() {
    override fun add(element: E): Boolean {
        val index = indexOfFirst { it.key > element.key }
        super.add(if (index < 0) size else index, element)
        return true
    }

    operator fun get(key: K): E? = firstOrNull { it.key == key }
}
