/*
 * Sends an app event to the server: createEvent checks that a token is present, builds the event
 * JSON through JsonApiGenerator and passes it with the token to NetworkManager, whose outcome
 * reaches the caller's listener.
 */
package com.brarilia.common.authentication.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import org.json.JSONObject

class AppEventsController {

  private val TAG = "AppEventsController"

  fun createEvent(authorisation: String,
                  eventType: String,
                  service: String,
                  name: String? = null,
                  params: JSONObject? = null,
                  appInstanceId: String? = null,
                  networkResultListener: NetworkResultListener) {
    Log.d(TAG, "createAppEvent")

    // An empty token fails fast, before any JSON is built or any request is sent, so the listener
    // is never called.
    if (TextUtils.isEmpty(authorisation)) {
      throw IllegalStateException("Token is empty, make oAuth initialization first")
    }

    val event: JSONObject = JsonApiGenerator.createAppEventJson(eventType, service, name, params, appInstanceId)
    NetworkManager.createAppEvent(authorisation, event, networkResultListener)
  }

}
