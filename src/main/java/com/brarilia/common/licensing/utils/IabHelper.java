/*
 * A helper holds one service binding for its whole life. startSetup binds the service and sets
 * mSetupDone; the query, purchase and consume calls check that flag and the disposed flag before
 * they use mService; dispose unbinds and clears both. The async flag, guarded by mAsyncLock,
 * covers the purchase flow from launchPurchaseFlow to handleActivityResult and each background
 * thread from its start to its end. disposeWhenFinished defers unbinding until that flag is
 * cleared. Outcomes travel as IabResult codes, and the blocking query reports failures as
 * IabException.
 */
package com.brarilia.common.licensing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.brarilia.common.licensing.models.billing.IabException;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3), bound through
 * {@link TamperPrevention#getServiceIntent()}. Call {@link #startSetup} first; after that one
 * asynchronous operation (inventory query, purchase flow or consumption) may run at a time, and
 * starting another one throws {@link IabAsyncInProgressException}. Listeners are called on the
 * main thread. Purchase signatures are not checked: no public key is given to this helper.
 */
public class IabHelper
{
    private static final String TAG = "IabHelper";

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * startSetup also uses this code when the service can't be bound or its binder yields no
     * interface, so that case gives no service code of its own.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // IAB Helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;

    // Keys for the responses from the billing service
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * queryPurchases repeats the getPurchases call with this token for the next page until the
     * token comes back null or empty.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    // Item types
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Every call to the service passes this version, including both isBillingSupported checks made
     * during setup.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Thrown when an asynchronous operation is started while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes of the helper
     * as the operation ends.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Known only once setup has finished; while it is false, launchPurchaseFlow refuses
     * subscriptions and queryInventory skips them.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Background threads end operations, so this flag and mAsyncOperation are read and written
     * only under mAsyncLock.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private final Object mAsyncLock = new Object();

    private Context mContext;
    /**
     * Bound to the main looper whatever thread creates the helper, so listener calls posted
     * through it run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * The next three fields are set when a purchase flow launches and are read back in
     * handleActivityResult; a non-null mPurchaseListener marks a flow that is still waiting for
     * its result.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx)
    {
        // The application context is kept so that the binding doesn't hold on to an activity and
        // unbindService runs on the same context that bound the service.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    public boolean isSetupDone()
    {
        return mSetupDone;
    }

    /**
     * Binds the billing service and checks that in-app items are supported. The listener gets
     * the outcome on the main thread; without a billing service the result is a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        checkNotDisposed();
        // A helper can be set up only once; after dispose, checkNotDisposed throws before this
        // check is reached.
        if (mSetupDone)
        {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that arrives after dispose is ignored, and the listener is then
                // never called.
                if (mDisposed)
                {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null)
                {
                    notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try
                {
                    // In-app support is required: any code other than OK is passed to the listener
                    // as the failure and leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        notifySetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; its check only sets the flag, and setup
                    // succeeds either way.
                    mSubscriptionsSupported =
                            mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Subscriptions supported: " + mSubscriptionsSupported);
                    // The flag is set before the listener is notified, so a listener that starts
                    // an operation at once passes checkSetupDone.
                    mSetupDone = true;
                }
                catch (RemoteException e)
                {
                    notifySetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // Only the interface is dropped; mServiceConn is kept, so dispose can still
                // unbind.
                mService = null;
            }
        };

        boolean bound;
        try
        {
            // The intent comes from TamperPrevention. A SecurityException from binding is treated
            // the same as a failed bind.
            bound = mContext.bindService(TamperPrevention.getServiceIntent(), mServiceConn, Context.BIND_AUTO_CREATE);
        }
        catch (SecurityException e)
        {
            bound = false;
        }
        if (!bound)
        {
            // Cleared so that dispose doesn't unbind a connection that was never bound. On this
            // path the listener runs on the calling thread before startSetup returns, not later on
            // the main thread.
            mServiceConn = null;
            notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void notifySetup(OnIabSetupFinishedListener listener, IabResult result)
    {
        // A null listener is allowed; the outcome is then not reported at all.
        if (listener != null)
        {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Disposes of the helper once the running asynchronous operation (if any) has finished:
     * unbinds the service. The helper can't be used afterwards.
     */
    public void disposeWhenFinished()
    {
        // The check and the deferral happen under the lock, so an operation ending on another
        // thread either sees the deferred flag and disposes, or has already ended and this call
        // disposes now.
        synchronized (mAsyncLock)
        {
            if (mAsyncInProgress)
            {
                logDebug("Will dispose after async operation finishes.");
                mDisposeAfterAsync = true;
                return;
            }
        }
        dispose();
    }

    private void dispose()
    {
        logDebug("Disposing.");
        // mSetupDone is cleared and mDisposed set, so any later call fails in checkSetupDone or
        // checkNotDisposed.
        mSetupDone = false;
        if (mServiceConn != null)
        {
            try
            {
                mContext.unbindService(mServiceConn);
            }
            catch (IllegalArgumentException e)
            {
                // not bound any more
            }
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        // With the purchase listener dropped, a purchase result that arrives later makes
        // handleActivityResult return false instead of throwing.
        mPurchaseListener = null;
    }

    /**
     * Starts the purchase UI of the billing service for the given SKU. The result arrives in the
     * activity's onActivityResult, which must pass it to {@link #handleActivityResult}.
     *
     * @param oldSkus   not supported (subscription upgrades need API version 5); must be null or empty
     * @param extraData the developer payload, returned unchanged in the purchase
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
            int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException
    {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The async flag is taken before the checks below, so each early exit calls flagEndAsync
        // before it notifies the listener; otherwise every later operation would throw
        // IabAsyncInProgressException.
        flagStartAsync("launchPurchaseFlow");

        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        if (oldSkus != null && !oldSkus.isEmpty())
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE,
                    "Subscription updates are not available."), null);
            return;
        }

        try
        {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // This is a blocking call to the service on the caller's thread; a non-OK code in the
            // bundle ends the flow with that code.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // These are stored only once the buy intent has been obtained, so a launch that fails
            // leaves no listener for handleActivityResult to match.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // From here the async flag stays set until handleActivityResult clears it; until the
            // activity passes its result on, any other operation throws
            // IabAsyncInProgressException.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e)
        {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles an activity result of the purchase flow started by {@link #launchPurchaseFlow}.
     *
     * @return true if the result belonged to the purchase flow, false if the caller must handle it
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with another request code, or with no flow waiting, are left to the caller.
        // Because the listener is cleared below, a second delivery of the same result also returns
        // false.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }

        checkNotDisposed();
        checkSetupDone("handleActivityResult");

        // The listener is taken and cleared, and the async flag ended, before the listener is
        // called, so the listener may start a new operation.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as OK. So RESULT_OK with purchase data but no code
        // is a success, while RESULT_OK with code 7 reports the failure "Problem purchasing item.
        // (response: 7:Item Already Owned)".
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
        {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null)
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData"), null);
                return true;
            }
            Purchase purchase;
            try
            {
                // The item type is the one given to launchPurchaseFlow, because Purchase reads no
                // item type from the JSON; malformed JSON is reported as -1002.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            }
            catch (JSONException e)
            {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A canceled activity reports -1005 whatever code the intent holds.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Queries the owned purchases and, if asked, the details of the owned SKUs plus the given
     * ones, blocking the calling thread. Must not be called on the main thread.
     *
     * @param moreItemSkus SKUs of in-app items whose details are wanted
     * @param moreSubsSkus SKUs of subscriptions whose details are wanted; when null, the details of
     *                     moreItemSkus are also asked for as subscriptions
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException
    {
        // No async flag is taken here: the service calls block on the caller's thread, and the
        // result is returned or thrown instead of being posted.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try
        {
            Inventory inv = new Inventory();
            // In-app purchases are queried first. Any non-OK code aborts with an IabException
            // carrying that code, so no partial inventory is returned.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK)
            {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails)
            {
                // The details cover the owned in-app SKUs plus moreItemSkus; see querySkuDetails.
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            // When setup found subscriptions unsupported they are skipped without error, and the
            // inventory holds in-app items only.
            if (mSubscriptionsSupported)
            {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK)
                {
                    throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails)
                {
                    // With moreSubsSkus null, moreItemSkus is asked for again as subscriptions, so
                    // one list serves both types.
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus != null ? moreSubsSkus : moreItemSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK)
                    {
                        throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inv;
        }
        catch (RemoteException e)
        {
            // Transport and parse failures are turned into IabException with the helper's own
            // codes, -1001 and -1002.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        }
        catch (JSONException e)
        {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Runs {@link #queryInventory} on a background thread; the listener gets the outcome on the
     * main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException
    {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The flag is taken on the calling thread, so a second start fails at once instead of
        // inside the thread.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The result starts as success and is replaced by the exception's result on
                // failure. The listener therefore gets either OK with an inventory or a failure
                // with a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try
                {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                }
                catch (IabException ex)
                {
                    result = ex.getResult();
                }

                // The flag is ended before the listener is posted, so the listener may start a new
                // operation. If disposal was deferred, it happens here, and then the listener is
                // not called.
                flagEndAsync();

                final IabResult result_f = result;
                final Inventory inv_f = inv;
                if (!mDisposed && listener != null)
                {
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Consumes a purchase of an in-app item on a background thread, so that it can be bought
     * again; the listener gets the outcome on the main thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException
    {
        checkNotDisposed();
        checkSetupDone("consume");
        // The purchase is wrapped in a one-element list so the shared path can report
        // purchases.get(0) and results.get(0).
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    /**
     * Same as {@link #consumeAsync(Purchase, OnConsumeFinishedListener)}, for several purchases;
     * the listener gets one result per purchase, in the same order.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException
    {
        checkNotDisposed();
        checkSetupDone("consume");
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
            final OnConsumeMultiFinishedListener multiListener) throws IabAsyncInProgressException
    {
        flagStartAsync("consume");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Each purchase is consumed in turn. A failure is recorded and the loop goes on,
                // so results keeps the same length and order as purchases.
                for (Purchase purchase : purchases)
                {
                    try
                    {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    }
                    catch (IabException ex)
                    {
                        results.add(ex.getResult());
                    }
                }

                flagEndAsync();
                // After disposal, including a disposal deferred until flagEndAsync above, neither
                // listener is called.
                if (!mDisposed)
                {
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (singleListener != null)
                            {
                                singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                            }
                            if (multiListener != null)
                            {
                                multiListener.onConsumeMultiFinished(purchases, results);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void consume(Purchase itemInfo) throws IabException
    {
        // Only in-app items can be consumed; a subscription fails with -1010 without a call to the
        // service.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.getItemType()))
        {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        // Purchase turns a missing purchaseToken into an empty string, so the empty case is
        // checked along with null.
        if (token == null || token.equals(""))
        {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: "
                    + itemInfo.getSku() + " " + itemInfo);
        }
        try
        {
            logDebug("Consuming sku: " + itemInfo.getSku() + ", token: " + token);
            // Consumption is a blocking service call; it runs here on the background thread of
            // consumeAsyncInternal.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
        }
        catch (RemoteException e)
        {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    /**
     * Returns a human-readable description for the given response code.
     */
    public static String getResponseDesc(int code)
    {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/"
                + "-1011:Subscription updates not available/-1012:Another async operation in progress").split("/");

        if (code <= IABHELPER_ERROR_BASE)
        {
            // For example, -1005 gives index 5 and "-1005:User cancelled", while -1020 gives index
            // 20, past the 13 entries, and so "-1020:Unknown IAB Helper Error".
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelperMsgs.length)
            {
                return iabhelperMsgs[index];
            }
            return code + ":Unknown IAB Helper Error";
        }
        else if (code < 0 || code >= iabMsgs.length)
        {
            return code + ":Unknown";
        }
        return iabMsgs[code];
    }

    private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException
    {
        logDebug("Querying owned items, item type: " + itemType);
        // No token is passed for the first page.
        String continueToken = null;
        do
        {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // A non-OK code on any page ends the loop and is returned; purchases already added
                // from earlier pages stay in inv.
                return response;
            }
            // All three lists must be present, or the page counts as a bad response, -1002.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
            {
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Purchase data and signatures are paired by index. The item list is only checked for
            // presence and is never read.
            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                // A malformed entry throws JSONException out to queryInventory, which reports
                // -1002. Inventory keys purchases by SKU, so when a SKU appears more than once,
                // the entry added last is kept.
                inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            }

            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (continueToken != null && continueToken.length() > 0);

        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException
    {
        ArrayList<String> skuList = new ArrayList<String>();
        // Owned SKUs of this type come first, then the extra SKUs not yet listed, so each SKU is
        // asked for once; owned a with extras a and b gives [a, b].
        for (Purchase purchase : inv.getAllPurchases())
        {
            if (itemType.equals(purchase.getItemType()))
            {
                skuList.add(purchase.getSku());
            }
        }
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skuList.contains(sku))
                {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask for, OK is returned without calling the service, and inv's details
        // are left untouched.
        if (skuList.isEmpty())
        {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        // A missing details list is always a failure: the bundle's code when it isn't OK,
        // otherwise -1002.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
        {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }

        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
        {
            // Details are keyed by SKU, so the subscription query can overwrite an in-app entry
            // for the same SKU.
            inv.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int getResponseCodeFromBundle(Bundle b)
    {
        Object o = b.get(RESPONSE_CODE);
        if (o == null)
        {
            // the service omits the code when it is OK
            return BILLING_RESPONSE_RESULT_OK;
        }
        else if (o instanceof Integer)
        {
            return (Integer) o;
        }
        else if (o instanceof Long)
        {
            // A Long code is narrowed to int. Any other type throws an unchecked exception that
            // the IabException handling in queryInventory does not catch.
            return (int) ((Long) o).longValue();
        }
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    private int getResponseCodeFromIntent(Intent i)
    {
        // An intent with no extras counts the same as a missing code: OK.
        Object o = i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE);
        if (o == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        else if (o instanceof Integer)
        {
            return (Integer) o;
        }
        else if (o instanceof Long)
        {
            return (int) ((Long) o).longValue();
        }
        throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
    }

    private void checkNotDisposed()
    {
        if (mDisposed)
        {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation)
    {
        if (!mSetupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        synchronized (mAsyncLock)
        {
            // Only one operation may run per helper. The running operation's name, kept in
            // mAsyncOperation, appears in the exception for a second one.
            if (mAsyncInProgress)
            {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    private void flagEndAsync()
    {
        boolean dispose;
        synchronized (mAsyncLock)
        {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
            // The deferred flag is read under the lock, but dispose runs outside it, so the unbind
            // doesn't happen while the lock is held.
            dispose = mDisposeAfterAsync;
        }
        if (dispose)
        {
            dispose();
        }
    }

    private void logDebug(String msg)
    {
        // Logging stays off until enableDebugLogging(true) is called.
        if (mDebugLog)
        {
            Log.d(TAG, msg);
        }
    }
}
