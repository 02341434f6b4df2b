/*
 * Copies every value of an OAuthDataHolder into a plain object at construction. ActivePingWorker
 * serializes this object with Gson as worker input and reads it back. The save methods change only
 * this copy's token and expiry fields. The app instance, device and user values stay fixed, and
 * their save methods do nothing.
 */
package com.brarilia.common.backend

import android.os.SystemClock
import com.brarilia.oauth2.model.listener.OAuthDataHolder

class OAuthDataHolderImplementation(dataHolder: OAuthDataHolder) : OAuthDataHolder {

    /**
     * Setters are private, so outside code changes these fields only through the save methods
     * below.
     */
    override var expirationDate = dataHolder.expirationDate
        private set
    override var savedDate = dataHolder.savedDate
        private set
    override var anonymousAccessToken = dataHolder.anonymousAccessToken
        private set
    override var permanentAccessToken = dataHolder.permanentAccessToken
        private set
    override var refreshToken = dataHolder.refreshToken
        private set
    override val appInstance = dataHolder.appInstance
    override val appInstanceId = dataHolder.appInstanceId
    override val oEdeviceId = dataHolder.oEdeviceId
    override val hardwareId = dataHolder.hardwareId
    override val oEuserId = dataHolder.oEuserId
    override val fcmToken = dataHolder.fcmToken

    override fun savePermanentAccessToken(token: String) {
        permanentAccessToken = token
    }

    override fun savePermanentAnonymousAccessToken(token: String) {
        anonymousAccessToken = token
    }

    override fun saveRefreshToken(token: String) {
        refreshToken = token
    }

    override fun saveExpirationDate(expireIn: Long) {
        expirationDate = expireIn
        // elapsedRealtime counts time since boot, including sleep, rather than wall-clock time.
        // savedDate is therefore only comparable with other readings from the same boot.
        savedDate = SystemClock.elapsedRealtime()
    }

    override fun saveAppInstance(appInstance: String) {
        // no need
    }

    override fun saveDeviceData(deviceData: String) {
        // no need
    }

    override fun saveUserData(userData: String) {
        // no need
    }
}
