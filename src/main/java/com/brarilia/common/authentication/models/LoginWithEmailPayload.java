/*
 * Builds the JSON body for an email login or account creation. The BasePayload constructor fills
 * the device, app and platform fields, and this class adds the credentials and the login flag
 * under the keys shown.
 */
package com.brarilia.common.authentication.models;

import android.content.Context;

import com.brarilia.common.backend.models.BasePayload;
import com.google.gson.annotations.SerializedName;

/**
 * Email login (login true) or account creation (login false) on the legacy backend.
 */
public class LoginWithEmailPayload extends BasePayload {
    @SerializedName("email")
    private String email;
    @SerializedName("password")
    private String password;
    @SerializedName("login")
    private boolean login;

    public LoginWithEmailPayload(Context context, String email, String password, boolean login) {
        // This must run first, and it reads the stored device id, so Settings.init must already
        // have been called.
        super(context);
        this.email = email;
        this.password = password;
        this.login = login;
    }
}
