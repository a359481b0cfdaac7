package com.telteno.billing.v3;

import java.util.List;

/** Receives the results of the asynchronous IabHelper operations, on the main thread. */
public interface IabListener
{
	void onSetupFinished(IabResult result);

	void onQueryProductsFinished(IabResult result, List productIds);

	void onQueryInventoryFinished(IabResult result, PurchaseInventory inventory);

	void onPurchaseFinished(IabResult result, Purchase purchase);

	void onConsumeFinished(Purchase purchase, IabResult result);

	/** Called when a purchase returned by Google Play goes to server verification. */
	void onVerifyStarted();
}
