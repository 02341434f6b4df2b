/*
 * Turns one product's JSON into a Gson-serializable model. The constructor reads each field from
 * the JSON, and the @SerializedName keys then rename some of them: for example "productId" is
 * stored under "sku" and "price_currency_code" under "currencyCode". Prices in micros are turned
 * into two-decimal strings, and the raw JSON is kept for toString.
 */
package com.brarilia.common.licensing.models.billing;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an SKU to be used for an in-app billing action.
 */
public class SkuDetails implements GSONModel
{
    @SerializedName("sku")
    private String mSku;
    @SerializedName("type")
    private String mType;
    @SerializedName("price")
    private String mPrice;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("description")
    private String mDescription;
    @SerializedName("currencyCode")
    private String mCurrencyCode;
    @SerializedName("priceValue")
    private String mPriceValue;

    @SerializedName("introductoryPrice")
    private String introductoryPrice;
    @SerializedName("introductoryPricePeriod")
    private String introductoryPricePeriod;
    @SerializedName("introductoryPriceCycles")
    private int introductoryPriceCycles;
    @SerializedName("introductoryPriceAmountMicros")
    private String introductoryPriceValue;

    @SerializedName("itemType")
    private String mItemType;
    @SerializedName("json")
    private String mJson;

    /**
     * With no item type given, "inapp" is used, so isManagedProduct returns true.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Malformed JSON makes this throw JSONException and the object is not built; a missing
        // string key gives "" through optString.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mCurrencyCode = o.optString("price_currency_code");
        // Micros are divided by one million and rounded half-up to two decimals: 1990000 gives
        // "1.99". A missing key falls back to 1 micro, which rounds to "0.00".
        long priceMicros = o.optLong("price_amount_micros", 1L);
        mPriceValue = new BigDecimal(priceMicros / 1000000.).setScale(2, BigDecimal.ROUND_HALF_UP).toString();

        introductoryPrice = o.optString("introductoryPrice");
        introductoryPricePeriod = o.optString("introductoryPricePeriod");
        // Reads 0 when the key is missing.
        introductoryPriceCycles = o.optInt("introductoryPriceCycles");
        long introductoryPriceMicros = o.optLong("introductoryPriceAmountMicros", 1L);
        // Uses the same conversion as the main price, so a product with no introductory price
        // reports "0.00".
        introductoryPriceValue = new BigDecimal(introductoryPriceMicros / 1000000.).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPriceValue() { return mPriceValue; }
    public String getCurrencyCode() { return mCurrencyCode; }

    public String getIntroductoryPrice() { return introductoryPrice; }
    public String getIntroductoryPriceValue() { return introductoryPriceValue; }
    public String getIntroductoryPricePeriod() { return introductoryPricePeriod; }
    public int getIntroductoryPriceCycles() { return introductoryPriceCycles; }

    /**
     * Compares the item type passed to the constructor, not the JSON "type" field.
     */
    public boolean isManagedProduct() {
        return mItemType.equals("inapp");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
