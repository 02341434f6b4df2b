package com.brarilia.common.licensing.models.server;

import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.backend.oe.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to a trial request: on success, the account's email and the trial
 * subscription.
 */
public class TrialResponse extends BaseResponse
{
    @SerializedName("email")
    private String email;
    @SerializedName("subscription")
    private Subscription subscription;

    public String getEmail()
    {
        return email;
    }

    public Subscription getSubscription()
    {
        return subscription;
    }
}
