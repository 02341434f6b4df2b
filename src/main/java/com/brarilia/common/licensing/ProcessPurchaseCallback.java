package com.brarilia.common.licensing;

import com.brarilia.common.licensing.models.restful.License;

/**
 * Outcome of {@link Licensing#processPurchase}: the license issued for the purchase, the
 * backend's refusal, or a failed request.
 */
public interface ProcessPurchaseCallback
{
    /**
     * @param license     the local license generated for the purchase (already cached)
     * @param replacedSku the SKU of the subscription the purchase replaced, or null
     */
    void onProcessPurchaseSuccess(License license, String replacedSku);

    /**
     * The backend answered but did not accept the purchase.
     */
    void onProcessPurchaseRefused(int statusCode, String status);

    /**
     * The request failed: the HTTP status, or -1 when no answer came.
     */
    void onProcessPurchaseError(int errorCode, String errorMessage);
}
