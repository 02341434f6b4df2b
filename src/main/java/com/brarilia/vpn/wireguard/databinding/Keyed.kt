/*
 * Declares a contract for objects that expose a key of type T.
 */
package com.brarilia.vpn.wireguard.databinding

interface Keyed<T> {
    val key: T
}
