package com.telteno.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Google Play reports it: the receipt JSON, its signature and the fields read from it. */
public final class Purchase
{
	final String itemType;
	final String sku;
	final String developerPayload;
	final String token;
	final String originalJson;
	final String signature;

	Purchase(String itemType, String originalJson, String signature) throws JSONException
	{
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		final JSONObject receipt = new JSONObject(originalJson);
		sku = receipt.optString("productId");
		developerPayload = receipt.optString("developerPayload");
		token = receipt.optString("token", receipt.optString("purchaseToken"));
	}

	/**
	 * The developer payload of a purchase is the licence key (the user id given to the purchase
	 * flow) as is; null stays null.
	 */
	public static String extractLicenseKey(String developerPayload)
	{
		return developerPayload;
	}

	@Override
	public final String toString()
	{
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
