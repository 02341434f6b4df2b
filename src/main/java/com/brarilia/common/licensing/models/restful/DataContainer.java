package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API document or relationship holding a single resource under "data".
 */
public class DataContainer implements GSONModel
{
    @SerializedName("data")
    private Resource data;

    public Resource getData() {
        return data;
    }

    public void setData(Resource data) {
        this.data = data;
    }
}
