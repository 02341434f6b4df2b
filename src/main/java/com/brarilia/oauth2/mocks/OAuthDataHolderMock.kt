/*
 * Implements OAuthDataHolder in memory and keeps only the anonymous access token:
 * savePermanentAnonymousAccessToken writes token and anonymousAccessToken reads it back. Every
 * other getter returns a fixed empty string, zero or null. Every other save method discards its
 * argument.
 */
package com.brarilia.oauth2.mocks

import com.brarilia.oauth2.model.listener.OAuthDataHolder

class OAuthDataHolderMock : OAuthDataHolder {
    /**
     * Starts empty, so anonymousAccessToken returns an empty string until the first save; a later
     * save replaces the earlier value.
     */
    var token = ""
    override fun savePermanentAnonymousAccessToken(token: String) {
        this.token = token
    }

    override val anonymousAccessToken: String get() {
        return token
    }

    override val appInstance: String get() {
        return ""
    }

    override val appInstanceId: String get() {
        return ""
    }

    override val expirationDate: Long get() {
        return 0
    }

    override val fcmToken: String? get() {
        return null
    }

    override val hardwareId: String get() {
            return ""
    }

    override val oEdeviceId: String get() {
        return ""
    }

    override val oEuserId: String get() {
            return ""
    }

    override val permanentAccessToken: String get() {
            return ""
    }

    override val refreshToken: String get() {
            return ""
    }

    override val savedDate: Long get() {
        return 0
    }

    override fun saveAppInstance(appInstance: String) {
    }

    override fun saveDeviceData(deviceData: String){
    }

    override fun saveExpirationDate(expireIn: Long) {
    }

    override fun savePermanentAccessToken(token: String) {
    }

    override fun saveRefreshToken(token: String) {
    }

    override fun saveUserData(userData: String) {
    }
}
