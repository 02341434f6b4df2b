/*
 * Storage contract for OAuth state: refresh, anonymous and permanent access tokens, expiry and
 * saved times, app instance, user, device and push identifiers, exposed as read-only properties
 * and written through separate save methods.
 */
package com.brarilia.oauth2.model.listener

interface OAuthDataHolder {
    val refreshToken: String?

    val anonymousAccessToken: String
    val permanentAccessToken: String

    val expirationDate: Long
    val savedDate: Long

    val fcmToken: String?

    val appInstance: String

    val appInstanceId: String
    val oEuserId: String?
    val oEdeviceId: String?
    val hardwareId: String?

    fun saveRefreshToken(token: String)

    fun savePermanentAnonymousAccessToken(token: String)
    fun savePermanentAccessToken(token: String)

    fun saveExpirationDate(expireIn: Long)

    fun saveAppInstance(appInstance: String)

    fun saveUserData(userData: String)
    fun saveDeviceData(deviceData: String)
}
