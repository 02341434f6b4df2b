/*
 * Binds the generic ResourceArray to ActionAttributes by passing its class token.
 */
package com.brarilia.connect.model

class ActionResourceArray() : ResourceArray<ActionAttributes>(ActionAttributes::class.java)
