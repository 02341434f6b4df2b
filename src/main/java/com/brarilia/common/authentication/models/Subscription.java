package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The user's subscription as the backend reports it: whether it is enabled and its expiry date,
 * "yyyy-MM-dd".
 */
public class Subscription implements GSONModel
{
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("expire_date")
    private String expireDate;

    public Subscription(boolean enabled, String expireDate)
    {
        this.enabled = enabled;
        this.expireDate = expireDate;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public String getExpireDate()
    {
        return expireDate;
    }

    @Override
    public String toString()
    {
        return "Subscription{enabled=" + enabled + ", expireDate='" + expireDate + "'}";
    }
}
