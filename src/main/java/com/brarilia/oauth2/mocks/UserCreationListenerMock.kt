/*
 * Implements UserCreationListener with empty callbacks, so user-creation results, including a null
 * response or null error, are ignored.
 */
package com.brarilia.oauth2.mocks

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.UserCreationListener
import org.json.JSONObject

class UserCreationListenerMock:UserCreationListener {
    override fun onUserCreationError(error: VolleyError?) {
    }

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
    }
}
