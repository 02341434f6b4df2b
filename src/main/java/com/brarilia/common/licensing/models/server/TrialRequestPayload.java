package com.brarilia.common.licensing.models.server;

import android.content.Context;

import com.brarilia.common.backend.models.BasePayload;
import com.google.gson.annotations.SerializedName;

/**
 * A request for a trial of one product, sent to the same endpoint as purchases.
 */
public class TrialRequestPayload extends BasePayload
{
    @SerializedName("trial")
    private boolean trial = true;
    @SerializedName("product_acronym")
    private String productAcronym;

    public TrialRequestPayload(Context context, String productAcronym)
    {
        super(context);
        this.productAcronym = productAcronym;
    }
}
