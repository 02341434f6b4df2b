/*
 * Binds the generic Resource to ActionAttributes by passing its class token.
 */
package com.brarilia.connect.model

class ActionResource() : Resource<ActionAttributes>(ActionAttributes::class.java)
