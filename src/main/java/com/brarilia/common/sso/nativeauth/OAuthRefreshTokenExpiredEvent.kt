package com.brarilia.common.sso.nativeauth

/**
 * Event signalling that the OAuth refresh token has expired.
 */
class OAuthRefreshTokenExpiredEvent
