/*
 * Declares top-level string constants that hold error identifier values.
 */
package com.brarilia.connect

const val EXPIRED_TOKEN = "expired_token"

const val INVALID_CLIENT = "invalid_client"

const val INVALIDATED_TOKEN = "invalidated_token"
