package com.brarilia.common.licensing.models;

import android.text.TextUtils;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * Purchase Extra Info class, used to identify what account was logged in when the purchase was done
 */
public class PurchaseExtraInfo implements GSONModel {

    /**
     * for backward compatibility, use mBrariliaAccount now
     */
    @SerializedName("mBrariliaAccount")
    private String mOldBrariliaAccount;

    /**
     * The current JSON key. The legacy "m"-prefixed keys are read only as a fallback.
     */
    @SerializedName("brariliaAccount")
    private String mBrariliaAccount;

    /**
     * for backward compatibility, use mGoogleAccount now
     */
    @SerializedName("mGoogleAccount")
    private String mOldGoogleAccount;

    @SerializedName("googleAccount")
    private String mGoogleAccount;

    /**
     * Only the current fields are filled, so a new instance serializes with the current keys and
     * leaves the legacy ones null.
     */
    public PurchaseExtraInfo(String brariliaAccount, String googleAccount) {
        this.mBrariliaAccount = brariliaAccount;
        this.mGoogleAccount = googleAccount;
    }

    public String getBrariliaAccount() {
        // A null or empty current value falls back to the legacy field, which may itself be null.
        return TextUtils.isEmpty(mBrariliaAccount) ? mOldBrariliaAccount : mBrariliaAccount;
    }

    public String getGoogleAccount() {
        return TextUtils.isEmpty(mGoogleAccount) ? mOldGoogleAccount : mGoogleAccount;
    }
}
