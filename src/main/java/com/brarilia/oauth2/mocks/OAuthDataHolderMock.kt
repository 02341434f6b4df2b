package com.brarilia.oauth2.mocks

import com.brarilia.oauth2.model.listener.OAuthDataHolder

class OAuthDataHolderMock : OAuthDataHolder {
    var token = ""
    /**
     * Only this slot keeps state: savePermanentAnonymousAccessToken and getAnonymousAccessToken
     * share the field, while the other save methods drop their input.
     */
    override fun savePermanentAnonymousAccessToken(token: String) {
        this.token = token
    }

    override fun getAnonymousAccessToken(): String {
        return token
    }

    override fun getAppInstance(): String {
        return ""
    }

    override fun getAppInstanceId(): String{
        return ""
    }

    override fun getExpirationDate(): Long {
        return 0
    }

    /**
     * This is the only getter returning null; the others return empty strings or 0.
     */
    override fun getFcmToken(): String? {
        return null
    }

    override fun getHardwareId(): String{
            return ""
    }

    override fun getOEdeviceId(): String {
        return ""
    }

    override fun getOEuserId(): String {
            return ""
    }

    override fun getPermanentAccessToken(): String {
            return ""
    }

    override fun getRefreshToken(): String {
            return ""
    }

    override fun getSavedDate(): Long{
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
