/*
 * Carries the integer code reported when captcha verification fails.
 */
package com.brarilia.common.sso.nativeauth

data class OAuthCaptchaError(val errorCode: Int)
