// Stand-in for the Google Play Store's in-app billing service (the service bound through
// TamperPrevention.getServiceIntent(); Play can't be had here) and, with StandInCheckoutActivity, its
// checkout screen. Billing can't be had, so it answers UNPAID: the user owns no purchases and every
// checkout ends without a purchase (cancelled by the user). Only a test may switch it to paid
// (paidForTests): then a checkout completes and its purchase is owned until consumed. The products it
// knows are the ones put on sale with offer(), as in a store listing. Purchases carry no signature
// (the stand-in holds no signing key).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    static final String EXTRA_PACKAGE = "standin.package";
    static final String EXTRA_SKU = "standin.sku";
    static final String EXTRA_TYPE = "standin.type";
    static final String EXTRA_PAYLOAD = "standin.payload";

    /**
     * Tests only: true makes checkouts complete and the bought items owned. The app, the start and
     * the examples never set it; false (unpaid) is the stand-in's answer.
     */
    public static volatile boolean paidForTests = false;

    private static final class Owned {
        final String type;
        final String sku;
        final String json;

        Owned(String type, String sku, String json) {
            this.type = type;
            this.sku = sku;
            this.json = json;
        }
    }

    /** item type -> sku -> SKU details JSON */
    private static final Map<String, Map<String, String>> catalog = new HashMap<>();
    /** purchase token -> owned purchase */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static int orderCount = 0;

    /** Puts a product on sale ("inapp" or "subs"), as the store listing would list it. */
    public static synchronized void offer(String type, String sku, String title, long priceMicros, String currencyCode) {
        try {
            JSONObject details = new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("description", title)
                    .put("price", String.format(Locale.US, "%s %.2f", currencyCode, priceMicros / 1000000.0))
                    .put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currencyCode);
            Map<String, String> products = catalog.get(type);
            if (products == null) {
                products = new LinkedHashMap<>();
                catalog.put(type, products);
            }
            products.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean supported(int apiVersion, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
    }

    private static synchronized boolean offered(String type, String sku) {
        Map<String, String> products = catalog.get(type);
        return products != null && products.containsKey(sku);
    }

    private static synchronized boolean owns(String sku) {
        for (Owned o : owned.values()) {
            if (o.sku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checkout's outcome, as the checkout screen returns it to the buying activity. Unpaid: the
     * flow is not completed (cancelled, no purchase). Paid (tests only): the purchase is made and owned.
     */
    static synchronized Intent checkout(String packageName, String sku, String type, String developerPayload) {
        Intent data = new Intent();
        if (!paidForTests) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return data;
        }
        String token = UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orderCount))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", token);
            owned.put(token, new Owned(type, sku, purchase.toString()));
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            data.putExtra("INAPP_DATA_SIGNATURE", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            if (!supported(apiVersion, type)) {
                reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return reply;
            }
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            synchronized (StandInBillingService.class) {
                Map<String, String> products = catalog.get(type);
                if (skus != null && products != null) {
                    for (String sku : skus) {
                        if (products.containsKey(sku)) {
                            details.add(products.get(sku));
                        }
                    }
                }
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            if (!supported(apiVersion, type)) {
                reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return reply;
            }
            if (!offered(type, sku)) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return reply;
            }
            if (paidForTests && owns(sku)) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return reply;
            }
            Intent checkout = new Intent(StandInBillingService.this, StandInCheckoutActivity.class)
                    .putExtra(EXTRA_PACKAGE, packageName)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_PAYLOAD, developerPayload);
            int requestCode;
            synchronized (StandInBillingService.class) {
                requestCode = ++orderCount;
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, requestCode, checkout,
                    PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle reply = new Bundle();
            if (!supported(apiVersion, type)) {
                reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return reply;
            }
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (StandInBillingService.class) {
                // Unpaid: nothing is owned.
                if (paidForTests) {
                    for (Owned o : owned.values()) {
                        if (o.type.equals(type)) {
                            skus.add(o.sku);
                            data.add(o.json);
                            signatures.add("");
                        }
                    }
                }
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            reply.putString("INAPP_CONTINUATION_TOKEN", null);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StandInBillingService.class) {
                if (!paidForTests || owned.remove(purchaseToken) == null) {
                    return RESULT_ITEM_NOT_OWNED;
                }
            }
            return RESULT_OK;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
