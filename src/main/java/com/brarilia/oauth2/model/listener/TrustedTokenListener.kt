/*
 * Two-way hook in which one method returns a trusted token, possibly null, and the other accepts
 * one.
 */
package com.brarilia.oauth2.model.listener

interface TrustedTokenListener {
    fun onTrustedTokenRetrieved(): String?
    fun onTrustedTokenReceived(trustedToken: String)
}
