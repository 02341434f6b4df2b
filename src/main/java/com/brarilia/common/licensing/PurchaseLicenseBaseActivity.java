/*
 * Wraps an in-app billing helper in an abstract activity whose subclass supplies the SKUs, the
 * wait-screen display, error reporting and the handling of results. The helper is created in
 * onCreate, set up on resume while its setup is not done, and disposed in onDestroy. After a
 * successful setup it queries the inventory for the managed SKUs and passes the result to
 * onInventoryAvailable. Purchases and consumptions started through the protected launch and
 * consume methods report back through the listener callbacks here. Each of those operations raises
 * the wait screen and sends failures to complain. Each callback checks for a cleared helper before
 * acting on a success.
 */
package com.brarilia.common.licensing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.CommonLibrary;
import com.brarilia.common.activities.BaseFragmentActivity;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.utils.IabHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This activity is a base implementation for purchasing licenses.
 */

public abstract class PurchaseLicenseBaseActivity extends BaseFragmentActivity implements
		IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnConsumeFinishedListener,
		IabHelper.OnConsumeMultiFinishedListener {

	protected static final String TAG = PurchaseLicenseBaseActivity.class.getSimpleName();
	/**
	 * Owned by this activity and cleared in onDestroy; a null value is what makes late callbacks
	 * and onActivityResult return early.
	 */
	private IabHelper mHelper;
	/**
	 * Passed as the request code of every purchase flow; the result comes back through
	 * onActivityResult, which offers it to the helper.
	 */
	protected static final int RC_IAB = 48392;
	/**
	 * Cached payload, filled on the first purchase launch by developerPayload() and compared
	 * against each returned purchase in verifyDeveloperPayload.
	 */
	private String mDeveloperPayload;
	/**
	 * List of SKUs queried for inventory, copied from getManagedSKUs so later changes to the
	 * subclass's collection do not reach it; it is empty when the subclass returns null.
	 */
	private List<String> mMoreSKUs = new ArrayList<String>();

	protected abstract Collection<String> getManagedSKUs();
	protected abstract void setWaitScreen(boolean set);
	protected abstract void complain(IabResult result);
	protected abstract void onInventoryAvailable(Inventory inventory);
	protected abstract void onPurchaseCompleted(final Purchase purchase);
	protected abstract void onConsumeCompleted(final Purchase purchase);
	protected abstract String getDeveloperPayload();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new IabHelper(this);
		mHelper.enableDebugLogging(CommonLibrary.DEBUG);

        // The SKUs are read only once, here, so a subclass must be able to return them from within
        // onCreate.
        Collection<String> iabSkus = getManagedSKUs();
        if (iabSkus != null) {
            mMoreSKUs = new ArrayList<String>(iabSkus);
        } else {
            mMoreSKUs = new ArrayList<String>();
        }

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Setup is started on each resume until the helper reports it done; on success
		// onIabSetupFinished goes on to query the inventory.
		if (!mHelper.isSetupDone()) {
			mHelper.startSetup(this);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			// The helper is disposed before the field is cleared, so callbacks that arrive
			// afterwards see null and do nothing.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) {
			return;
		}
		// The helper gets the first chance at the result, and the normal activity handling runs
		// only if it does not claim it.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "not handle by IabHelper");
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IabHelper.");
		}

	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.d(TAG, "Setup finished.");

		// A setup failure is reported even if the activity has been destroyed, because this check
		// comes before the null check.
		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			complain(result);

			return;
		}

		if (mHelper == null) {
			return;
		}

		// IAB is fully set up. Now, let's get an inventory of stuff we own.
		Log.d(TAG, "Setup successful. Querying inventory.");
		// The wait screen stays up until onQueryInventoryFinished lowers it after a successful
		// query.
		setWaitScreen(true);
		try {
			mHelper.queryInventoryAsync(true, mMoreSKUs, null, this);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain(new IabResult(-1012,
					"Error querying inventory. Another async operation in progress."));
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		// if we were disposed of in the meantime, quit.
		if (mHelper == null) {
			return;
		}

		if (result.isFailure()) {
			complain(result);
			return;
		}
		// A purchase whose payload does not match the cached one is rejected and is never passed
		// to onPurchaseCompleted.
		if (!verifyDeveloperPayload(purchase)) {
			complain(new IabResult(-1003, null));
			setWaitScreen(false);
			return;
		}

		Log.d(TAG, "%%%%%%%%% Purchase successful. %%%%%%%%%%%%%%%");
		setWaitScreen(false);
		onPurchaseCompleted(purchase);
	}

	private boolean verifyDeveloperPayload(Purchase p) {
		// If no purchase was launched from this instance, mDeveloperPayload is still null and
		// String.equals(null) returns false, so verification fails.
		return p.getDeveloperPayload().equals(mDeveloperPayload);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "Query inventory finished.");


		// Have we been disposed of in the meantime? If so, quit.
		if (mHelper == null) {
			return;
		}

		if (result.isFailure()) {
			complain(result);
			return;
		}

		Log.d(TAG, "Query inventory was successful.");

		// The subclass receives the inventory before the wait screen is lowered.
		onInventoryAvailable(inventory);

		// Done loading.
		setWaitScreen(false);
		Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);


		// if we were disposed of in the meantime, quit.
		if (mHelper == null) {
			return;
		}

		// Success provisions through onConsumeCompleted and failure goes to complain; the wait
		// screen is lowered in both cases.
		if (result.isSuccess()) {
			Log.d(TAG, "Consumption successful. Provisioning.");
			onConsumeCompleted(purchase);
		} else {
			complain(result);
		}
		setWaitScreen(false);
		Log.d(TAG, "End consumption flow.");
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		Log.d(TAG, "Multiple Consumption finished. Purchase: " + purchases + ", result: " + results);

		// if we were disposed of in the meantime, quit.
		if (mHelper == null) {
			return;
		}

        // Purchases are paired with results by index, and the loop stops at the shorter list; for
        // example, with 3 purchases and 2 results the third purchase is skipped. The message is
        // logged at error level on every call and carries only the prefix when nothing failed.
        StringBuilder msg = new StringBuilder("Error while consuming: ");
		for (int i = 0; i< purchases.size() ;i++) {
            if (i < results.size()) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);
                if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful. ");
                    onConsumeCompleted(purchase);
                } else {
                    msg.append(result);
                }
            } else {
                break;
            }
		}
        setWaitScreen(false);
        Log.e(TAG, msg.toString());
		Log.d(TAG, "End consumption flow.");
	}

	/**
	 * Returns null after onDestroy.
	 */
	protected IabHelper getIabHelper() {
		return mHelper;
	}

	protected void launchPurchaseItem(String sku) {
		setWaitScreen(true);
		try {
			// The item type is "inapp" and the payload comes from developerPayload(); the outcome
			// arrives in onIabPurchaseFinished.
			mHelper.launchPurchaseFlow(this, sku, "inapp", null, RC_IAB, this, developerPayload());
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain(new IabResult(-1012,
					"Error launching purchase flow. Another async operation in progress."));
		}
	}

	protected void launchPurchaseSubscription(String sku) {
		setWaitScreen(true);
		try {
			mHelper.launchPurchaseFlow(this, sku, "subs", null, RC_IAB, this, developerPayload());
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain(new IabResult(-1012,
					"Error launching purchase flow. Another async operation in progress."));
		}
	}

	private String developerPayload() {
		// getDeveloperPayload is called only while the cached value is null or empty, so the first
		// non-empty value is reused for every later purchase from this instance.
		if (TextUtils.isEmpty(mDeveloperPayload)) {
			mDeveloperPayload = getDeveloperPayload();
		}

		return mDeveloperPayload;
	}

	protected void launchPurchase(SkuDetails item) {
		// Managed products use the "inapp" flow, and every other item uses the "subs" flow.
		if(item.isManagedProduct()) {
			launchPurchaseItem(item.getSku());
		}
		else {
			launchPurchaseSubscription(item.getSku());
		}
	}

	protected void consumePurchase(Purchase purchase) {
		setWaitScreen(true);
		try {
			// The outcome arrives in onConsumeFinished.
			mHelper.consumeAsync(purchase, this);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain(new IabResult(-1012,
					"Error consuming purchase. Another async operation in progress."));
		}
	}

	protected void consumePurchases(List<Purchase> purchases) {
		setWaitScreen(true);
		try {
			// The outcomes arrive together in onConsumeMultiFinished, one result per purchase by
			// position.
			mHelper.consumeAsync(purchases, this);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain(new IabResult(-1012,
					"Error consuming purchase. Another async operation in progress."));
		}
	}
}
