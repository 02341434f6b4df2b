package com.brarilia.common.backend.oe;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the legacy backend: whether the operation succeeded, with the server's status code and
 * status text.
 */
public class BaseResponse implements GSONModel {
    @SerializedName("success")
    private boolean success;
    @SerializedName("status_code")
    private int statusCode;
    @SerializedName("status")
    private String status;

    public boolean isSuccess() {
        return success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }
}
