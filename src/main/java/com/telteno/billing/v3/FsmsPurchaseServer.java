/*
 * Talks to the purchase server as app id "FSMS" with no public key, sending JSON through the base
 * class's retrying request helper. getProductIds sends a fixed provider, category and OS filter to
 * "getProducts" and collects each productIdentifier from the "meta" array. verifyPurchase posts
 * the signed data, signature and license to "purchase" and returns the "verified" flag.
 */
package com.telteno.billing.v3;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FsmsPurchaseServer extends PurchaseServer
{
	FsmsPurchaseServer(String baseUrl)
	{
		super(baseUrl, "FSMS", null);
	}

	@Override
	protected final List getProductIds() throws PurchaseException
	{
		JSONObject request = new JSONObject();
		try
		{
			request.put("provider", "Telteno");
			request.put("category", "Security");
			request.put("osType", "Android");
		}
		catch (JSONException e)
		{
			throw new PurchaseException(-1008, e.toString());
		}
		JSONObject response = requestWithRetry("getProducts", request);
		try
		{
			JSONArray productList = response.getJSONArray("meta");
			// An empty "meta" array throws -2003 instead of returning an empty list.
			if (productList.length() == 0)
			{
				Log.w(LOG_TAG, "Purchase server response returned empty product list");
				throw new PurchaseException(-2003, "Purchase server response returned empty product list");
			}
			List productIds = new LinkedList();
			for (int i=0; i<productList.length(); ++i) {
				JSONObject product = productList.getJSONObject(i);
				String productIdentifier = product.getString("productIdentifier");
				productIds.add(productIdentifier);
			}
			return productIds;
		}
		catch (JSONException e)
		{
			throw new PurchaseException(-2002, e.toString());
		}
	}

	@Override
	protected final boolean verifyPurchase(String signedData, String signatureBase64, String license)
	{
		// Any JSON or purchase error, including a missing "verified" key, is logged and yields
		// false.
		try
		{
			JSONObject jsonSignedData = new JSONObject(signedData);
			JSONObject request = new JSONObject();
			request.put("signed_data", signedData);
			request.put("signature_base64", signatureBase64);
			// A null license falls back to developerPayload, so signedData must parse as JSON
			// whether or not a license is given.
			request.put("license", license == null ? jsonSignedData.getString("developerPayload") : license );
			JSONObject response = requestWithRetry("purchase", request);
			return response.getBoolean("verified");
		}
		catch (JSONException e)
		{
			Log.w(LOG_TAG, e.toString());
		}
		catch (PurchaseException e)
		{
			Log.w(LOG_TAG, e.toString());
		}
		return false;
	}
}
