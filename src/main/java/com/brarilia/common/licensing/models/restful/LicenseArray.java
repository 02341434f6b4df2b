package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A JSON:API document holding a list of licenses under "data".
 */
public class LicenseArray implements GSONModel
{
    @SerializedName("data")
    private List<License> data;

    public List<License> getLicenses() {
        return data;
    }
}
