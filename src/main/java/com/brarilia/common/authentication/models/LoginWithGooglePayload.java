package com.brarilia.common.authentication.models;

import android.content.Context;

import com.brarilia.common.backend.models.BasePayload;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.annotations.SerializedName;

/**
 * Login on the legacy backend with a Google access token, the Google user id and the names of the
 * user's Google+ profile (left out when there is no profile).
 */
public class LoginWithGooglePayload extends BasePayload {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    public LoginWithGooglePayload(Context context, String userId, String accessToken, Person person) {
        super(context);
        this.userId = userId;
        this.accessToken = accessToken;
        if (person != null && person.getName() != null) {
            this.firstName = person.getName().getGivenName();
            this.lastName = person.getName().getFamilyName();
        }
    }
}
