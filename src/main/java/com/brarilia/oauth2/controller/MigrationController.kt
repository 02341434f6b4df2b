/*
 * Runs the migration of an old account onto OAuth as a chain of asynchronous network calls: a
 * refresh token is exchanged for an access token, then the user and the device are fetched with
 * that token, and finally the device's hardware id is updated when a new one differs from the
 * stored one. One OAuthDataHolder is handed through every step: the token reply is parsed into it,
 * and the hardware-id step reads the device id and current hardware id from it. Each step starts
 * only from the previous step's success callback, so the order is fixed. Any failure ends the
 * chain and goes to the OAuthMigrationListener.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

class MigrationController {

	val TAG = "MigrationController"

	/**
	 * The default listener parses the reply into dataHolder. For a registered account it reports
	 * success only when a non-empty permanent token came back, otherwise an error with null. For
	 * an anonymous account it reports success without checking what was parsed. A caller that
	 * passes its own listener skips this parsing, and refreshTokenListener is then never called.
	 */
	fun migrateAccessToken(refreshToken: String, isRegistered: Boolean, dataHolder: OAuthDataHolder, refreshTokenListener: RefreshTokenListener, networkResultListener: NetworkResultListener = object : NetworkResultListener {
		override fun executeOnSuccess(response: JSONObject) {
			Log.d(TAG, "refresh token executeOnSuccess ")
			if (isRegistered) {
				JsonParser.parseToken(response, dataHolder)
				if (dataHolder.permanentAccessToken != null && dataHolder.permanentAccessToken.isNotEmpty()) {
					refreshTokenListener.onRefreshTokenSuccess(dataHolder)
				} else {
					refreshTokenListener.onRefreshTokenError(null)
				}
			} else {
				JsonParser.parseAnonymToken(response, dataHolder)
				refreshTokenListener.onRefreshTokenSuccess(dataHolder)
			}
		}

		override fun executeOnError(error: VolleyError) {
			Log.d(TAG, "refresh token executeOnError ")
			refreshTokenListener.onRefreshTokenError(error)
		}
	}) {
		Log.d(TAG, "migrateAccessToken")
		NetworkManager.fetchRefreshAccessToken(refreshToken, networkResultListener = networkResultListener)
	}


	/**
	 * Chain: refresh the token, fetch the user, fetch the device, then move the hardware id if it
	 * changed. Each failure is reported with a tag naming the step where the chain stopped; one
	 * without a VolleyError (a reply that was not what the step needs) is reported untagged with null.
	 */
	fun migrateOldAccountToOauth(refreshToken: String, isRegistered: Boolean, newHardwareId: String?, dataHolder: OAuthDataHolder, oAuthMigrationListener: OAuthMigrationListener?) {

		migrateAccessToken(refreshToken, isRegistered, dataHolder, object : RefreshTokenListener {
			override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
				// An empty permanent token selects the anonymous token, so the anonymous path
				// (isRegistered false) can still fetch the user and device.
				val userAccessToken: String = if (dataHolder.permanentAccessToken.isEmpty()) {
					dataHolder.anonymousAccessToken
				} else {
					dataHolder.permanentAccessToken
				}
				UserController(userAccessToken).fetchUser(object : UserCreationListener {
					override fun onUserCreationSuccess(userDataResponse: JSONObject?) {

						DeviceController(userAccessToken, dataHolder).fetchDevice(object : DeviceCreationListener {
							override fun onDeviceCreationSuccess() {
								if (newHardwareId != null) {
									// Equal ids skip the network update and finish the chain at
									// once, so repeated migrations of the same device cost no
									// extra request.
									if (newHardwareId != dataHolder.hardwareId) {
										Log.d(TAG, "migrateHardwareId old " + dataHolder.hardwareId + "   new  " + newHardwareId)
										migrateHardwareId(userAccessToken, newHardwareId, dataHolder, oAuthMigrationListener)
									} else {
										Log.d(TAG, "migrateHardwareId old and new hardware ids are the same, no need for migration")
										oAuthMigrationListener?.oauthMigrationListenerSuccess(userAccessToken)
									}
								} else {
									// No new hardware id: there is nothing to move, so the migration is done.
									oAuthMigrationListener?.oauthMigrationListenerSuccess(userAccessToken)
								}
							}

							override fun onDeviceCreationError(error: VolleyError?) {
								error?.let { oAuthMigrationListener?.oauthMigrationListenerError(it, OAuthApiUtils.MIGRATE_OLD_ACCOUNT_CREATE_DEVICE) }
									?: oAuthMigrationListener?.oauthMigrationListenerError(null)
							}

						})
					}

					override fun onUserCreationError(error: VolleyError?) {
						error?.let { oAuthMigrationListener?.oauthMigrationListenerError(it, OAuthApiUtils.MIGRATE_OLD_ACCOUNT_CREATE_USER) }
							?: oAuthMigrationListener?.oauthMigrationListenerError(null)
					}

				}, dataHolder)
			}

			override fun onRefreshTokenError(error: VolleyError?) {
				error?.let { oAuthMigrationListener?.oauthMigrationListenerError(it, OAuthApiUtils.MIGRATE_OLD_ACCOUNT_TOKEN_REFRESH) }
					?: oAuthMigrationListener?.oauthMigrationListenerError(null)
			}

		})
	}

	/**
	 * Also called on its own, outside the chain; success always reports the accessToken it was
	 * given.
	 */
	fun migrateHardwareId(accessToken: String, newHardwareId: String, dataHolder: OAuthDataHolder, oAuthMigrationListener: OAuthMigrationListener?) {
		// The device to update is identified by the id already stored in dataHolder, so it must be
		// set before this call; in the chain, fetchDevice has succeeded by then.
		val oEdeviceId = dataHolder.oEdeviceId
		DeviceController(accessToken, dataHolder).updateDeviceHardwareid(oEdeviceId, newHardwareId, object : DeviceCreationListener {
			override fun onDeviceCreationSuccess() {
				oAuthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
			}

			override fun onDeviceCreationError(error: VolleyError?) {
				error?.let {
					// Positions 0, 1 and 2 of the parsed result are read as message, status and
					// code, so a result with fewer than three entries would throw here.
					val errorParsed = OAuthApiUtils.parseError(it)
					val message = errorParsed[0]
					val status = errorParsed[1]
					val code = errorParsed[2]

					Log.e(TAG, "device hardwareId migration executeOnError $message")

					// Code "1100" is reported as success, since the log treats it as a device
					// that was already migrated.
					if (code == "1100") {
						Log.e(TAG, "no device hardwareId migration needed, device already migrated")
						oAuthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
					} else {
						error?.let { oAuthMigrationListener?.oauthMigrationListenerError(it, OAuthApiUtils.MIGRATE_HARDWARE_ID) }
					}
				} ?: oAuthMigrationListener?.oauthMigrationListenerError(null)


			}
		})
	}

}
