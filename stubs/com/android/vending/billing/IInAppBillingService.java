// Stand-in for Google Play's in-app billing AIDL interface com.android.vending.billing.IInAppBillingService
// (version 3; the Play Store service can't be had here). Written in the shape aidl generates, with the
// members IabHelper calls; the Stub is a local Binder, so it works in-process only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /** 0 if the billing API version and item type are supported, else a billing response code. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Bundle with RESPONSE_CODE and DETAILS_LIST (JSON strings) for the SKUs in ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Bundle with RESPONSE_CODE and, on success, BUY_INTENT: the PendingIntent of the checkout. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * Bundle with RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST and
     * INAPP_CONTINUATION_TOKEN (null when there are no more).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** 0 if the purchase with this token was consumed, else a billing response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
