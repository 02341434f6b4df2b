package com.brarilia.common.authentication.models;

import android.content.Context;

import com.brarilia.common.backend.models.BasePayload;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login on the legacy backend with a Facebook access token, the Facebook user id and the user's
 * email, first and last name as Facebook gave them ("email", "first_name", "last_name").
 */
public class LoginWithFacebookPayload extends BasePayload {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("email")
    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    /**
     * @throws JSONException when userDetails has no email
     */
    public LoginWithFacebookPayload(Context context, String accessToken, String userId, JSONObject userDetails) throws JSONException {
        super(context);
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = userDetails.getString("email");
        this.firstName = userDetails.optString("first_name");
        this.lastName = userDetails.optString("last_name");
    }
}
