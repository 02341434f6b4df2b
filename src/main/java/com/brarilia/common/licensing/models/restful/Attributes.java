/*
 * Holds the fields of a license resource as Gson reads them from JSON. The numeric and boolean
 * fields are boxed types, so a key absent from the JSON leaves them null rather than zero or
 * false. Only the expiration date and the key have setters; the other fields can't be changed once
 * parsed.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The attributes of a license resource.
 */
public class Attributes implements GSONModel
{
    @SerializedName("type")
    private String type;
    @SerializedName("expiration_date")
    private String expirationDate;
    @SerializedName("key")
    private String key;
    @SerializedName("runtime")
    private Integer runtime;
    @SerializedName("runtime_unit")
    private String runtimeUnit;
    @SerializedName("devices_limit")
    private Integer devicesLimit;
    /**
     * Null when the server sends no expired flag.
     */
    @SerializedName("expired")
    private Boolean expired;

    public String getType() {
        return type;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public String getRuntimeUnit() {
        return runtimeUnit;
    }

    public Integer getDevicesLimit() {
        return devicesLimit;
    }

    /**
     * Unboxing this straight into a boolean throws NullPointerException when the flag was absent,
     * so callers check for null first.
     */
    public Boolean isExpired() {
        return expired;
    }
}
