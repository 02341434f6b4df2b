/*
 * Gson model wrapping one License under the JSON key "data"; toString gives that license's text,
 * or "" when it is absent.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class SingleLicenseResponse implements GSONModel
{
    @SerializedName("data")
    private License data;

    public License getLicense() {
        return data;
    }

    @Override
    public String toString() {
        return data == null ? "" : data.toString();
    }
}
