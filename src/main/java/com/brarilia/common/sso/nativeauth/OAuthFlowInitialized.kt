/*
 * Holds a single flag saying whether flow initialization succeeded.
 */
package com.brarilia.common.sso.nativeauth

data class OAuthFlowInitialized(val success: Boolean)
