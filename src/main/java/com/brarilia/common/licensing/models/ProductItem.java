/*
 * Pairs a store SKU with an acronym and a trial flag, and holds the purchase, SKU details and
 * license attached later through chainable setters.
 */
package com.brarilia.common.licensing.models;

import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.models.restful.License;

public class ProductItem {
    /**
     * Values for trialStatus; every item starts at TRIAL_UNKNOWN.
     */
    public static final int TRIAL_UNKNOWN = -1;

    public static final int TRIAL_USED = 0;

    public static final int TRIAL_OK = 1;

    public static final int TRIAL_ALREADY_ACTIVE = 2;

    private String mGoogleSKU;
    private String mMYAAcronym;
    private boolean mHasTrial;
    private int trialStatus;

    private Purchase mPurchase;
    private SkuDetails mSkuDetails;
    private License mLicense;

    public ProductItem(String googleSKU, String myaAcronym, boolean hasTrial) {
        this.mGoogleSKU = googleSKU;
        this.mMYAAcronym = myaAcronym;
        this.mHasTrial = hasTrial;
        this.trialStatus = TRIAL_UNKNOWN;
    }

    public String getSKU() {
        return mGoogleSKU;
    }

    public String getAcronym() {
        return mMYAAcronym;
    }

    public boolean hasTrial() {
        return mHasTrial;
    }

    public Purchase getPurchase() {
        return mPurchase;
    }

    /**
     * Returns this so setters can be chained, as in new ProductItem(sku, acr,
     * true).setPurchase(p).setLicense(l).
     */
    public ProductItem setPurchase(Purchase purchase) {
        this.mPurchase = purchase;
        return this;
    }

    public SkuDetails getSKUDetails() {
        return mSkuDetails;
    }

    public ProductItem setSKUDetails(SkuDetails skuDetails) {
        this.mSkuDetails = skuDetails;
        return this;
    }

    public License getLicense() {
        return mLicense;
    }

    public ProductItem setLicense(License license) {
        this.mLicense = license;
        return this;
    }

    /**
     * Accepts any int, with no check against the TRIAL_ constants.
     */
    public void setTrialStatus(final int trialStatus) {
        this.trialStatus = trialStatus;
    }
}
