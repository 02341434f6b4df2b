package com.brarilia.common.id.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response body of a UID update. getString throws JSONException for a missing "id", which becomes
 * an empty string.
 */
public class UidUpdateResponse implements GSONModel
{
    @SerializedName("data")
    private JSONObject mData;

    /**
     * Get the device id set on the UID server.
     *
     * @return The device id or an empty string if not set.
     */
    public String getDeviceId()
    {
        try
        {
            return mData.getString("id");
        }
        catch (JSONException ex)
        {
            // id field not found in response.
            return "";
        }
    }
}
