package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.database.Settings;
import com.google.gson.annotations.SerializedName;

/**
 * Tells the legacy backend the push (GCM) registration id of this device.
 */
public class UpdateRegKeyRequest extends BasePayload {
    @SerializedName("reg_key")
    private String regKey;

    public UpdateRegKeyRequest(Context context) {
        super(context);
        regKey = Settings.readGCMId();
    }
}
