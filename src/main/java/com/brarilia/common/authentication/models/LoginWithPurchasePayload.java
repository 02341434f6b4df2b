package com.brarilia.common.authentication.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * Email login that also names the purchase made with this account and the market it was made in.
 */
public class LoginWithPurchasePayload extends LoginWithEmailPayload {
    @SerializedName("purchase_id")
    private String purchaseId;
    @SerializedName("market_type")
    private String marketType;

    public LoginWithPurchasePayload(Context context, String email, String password, String purchaseId, String marketType) {
        super(context, email, password, true);
        this.purchaseId = purchaseId;
        this.marketType = marketType;
    }
}
