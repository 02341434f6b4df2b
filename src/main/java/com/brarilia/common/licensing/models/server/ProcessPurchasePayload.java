package com.brarilia.common.licensing.models.server;

import android.content.Context;

import com.brarilia.common.backend.models.BasePayload;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.utils.ProductType;
import com.google.gson.annotations.SerializedName;

/**
 * A Google Play purchase sent to the backend to be turned into a license: the purchase as Play
 * returned it (data and signature, for the server to verify), what was bought and at which price,
 * the subscription it replaces, and whether it was found unprocessed.
 */
public class ProcessPurchasePayload extends BasePayload
{
    @SerializedName("sku")
    private String sku;
    @SerializedName("item_type")
    private String itemType;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("purchase_token")
    private String purchaseToken;
    @SerializedName("purchase_data")
    private String purchaseData;
    @SerializedName("signature")
    private String signature;
    @SerializedName("developer_payload")
    private String developerPayload;
    @SerializedName("product_type")
    private String productType;
    @SerializedName("subscription_runtime")
    private Integer subscriptionRuntime;
    @SerializedName("price")
    private String price;
    @SerializedName("currency")
    private String currency;
    @SerializedName("old_sku")
    private String oldSku;
    @SerializedName("has_unprocessed_purchase")
    private boolean hasUnprocessedPurchase;

    /**
     * skuDetails, oldSubscriptionSku and productType may be null; their fields are then left out.
     */
    public ProcessPurchasePayload(Context context, Purchase purchase, SkuDetails skuDetails, String oldSubscriptionSku,
            ProductType productType, boolean hasUnprocessedPurchase)
    {
        super(context);
        sku = purchase.getSku();
        itemType = purchase.getItemType();
        orderId = purchase.getOrderId();
        purchaseToken = purchase.getToken();
        purchaseData = purchase.getOriginalJson();
        signature = purchase.getSignature();
        developerPayload = purchase.getDeveloperPayload();
        if (skuDetails != null)
        {
            price = skuDetails.getPriceValue();
            currency = skuDetails.getCurrencyCode();
        }
        if (productType != null)
        {
            this.productType = productType.getType();
            if (productType.getSubscriptionType() != null)
            {
                subscriptionRuntime = productType.getSubscriptionType().getRuntime();
            }
        }
        oldSku = oldSubscriptionSku;
        this.hasUnprocessedPurchase = hasUnprocessedPurchase;
    }
}
