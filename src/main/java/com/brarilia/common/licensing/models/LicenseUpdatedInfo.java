/*
 * Gson model of a license update message; only the license id is exposed, read from
 * payload.data.id.
 */
package com.brarilia.common.licensing.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class LicenseUpdatedInfo implements GSONModel{
    @SerializedName("verb")
    private String verb;

    @SerializedName("sender")
    private String sender;

    @SerializedName("path")
    private String path;

    @SerializedName("acp")
    private String acp;

    @SerializedName("payload")
    private Payload payload;

    /**
     * Returns null when either level is missing, for example when the JSON has a payload but no
     * data object.
     */
    public String getLicenseId() {
        if (payload != null && payload.data != null) {
            return payload.data.id;
        } else {
            return null;
        }
    }

    private class Payload implements GSONModel{
        @SerializedName("data")
        Data data;

        private class Data implements GSONModel{
            @SerializedName("type")
            String type;

            @SerializedName("id")
            String id;
        }
    }
}
