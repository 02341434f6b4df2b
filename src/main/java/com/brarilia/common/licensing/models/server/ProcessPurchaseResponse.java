package com.brarilia.common.licensing.models.server;

import com.brarilia.common.backend.oe.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to a processed purchase: on success, the app (product acronym) the license
 * was issued for and its expiration date, "yyyy-MM-dd".
 */
public class ProcessPurchaseResponse extends BaseResponse
{
    @SerializedName("app_id")
    private String appId;
    @SerializedName("expiration_date")
    private String expirationDate;

    public String getAppId()
    {
        return appId;
    }

    public String getExpirationDate()
    {
        return expirationDate;
    }
}
