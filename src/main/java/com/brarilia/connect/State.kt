/*
 * Fixed set of states, each paired with a lowercase string value.
 */
package com.brarilia.connect

enum class State(val value: String) {
    PENDING("pending"),
    ACTIVE("active"),
    INACTIVE("inactive"),
    RECOMMENDED("recommended")
}
