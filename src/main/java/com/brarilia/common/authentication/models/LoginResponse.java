package com.brarilia.common.authentication.models;

import com.brarilia.common.backend.oe.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the legacy backend to a login or registration: the operation it performed, the
 * server's id of this device, the user and the user's subscription (each may be missing).
 */
public class LoginResponse extends BaseResponse {
    @SerializedName("operation")
    private String operation;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("user")
    private User user;
    @SerializedName("subscription")
    private Subscription subscription;

    public String getOperation() {
        return operation;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public User getUser() {
        return user;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
