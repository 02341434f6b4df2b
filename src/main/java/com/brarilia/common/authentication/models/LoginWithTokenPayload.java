package com.brarilia.common.authentication.models;

import android.content.Context;

import com.brarilia.common.backend.models.BasePayload;
import com.google.gson.annotations.SerializedName;

/**
 * Login on the legacy backend with a token of the given type (e.g. "ckt").
 */
public class LoginWithTokenPayload extends BasePayload {
    @SerializedName("token")
    private String token;
    @SerializedName("token_type")
    private String tokenType;

    public LoginWithTokenPayload(Context context, String token, String tokenType) {
        super(context);
        this.token = token;
        this.tokenType = tokenType;
    }
}
