/*
 * Gson model holding the list of resources under the JSON key "data"; the list is null when the
 * key is absent.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppsDataContainer implements GSONModel
{
    @SerializedName("data")
    private List<Resource> data;

    public List<Resource> getData() {
        return data;
    }
}
