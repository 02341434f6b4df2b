package com.brarilia.common.licensing.models.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items: the details of the queried SKUs and the
 * purchases the user owns, both keyed by SKU.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Returns the listing details for an in-app product, or null if it was not queried or not found. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** Returns a list of all owned purchases. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
