/*
 * Type 2 server protocol built on the inherited requestWithRetry. getProductIds requests
 * "product", returns the keys of its product_list object in iteration order, and refills
 * cachedEntries with each product's subscription length, quota and type. verifyPurchase posts the
 * receipt, signature and product ID to "purchase", identified by either the authentication token
 * or a license key. JSON and request errors both become false.
 */
package com.telteno.billing.v3;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseServerV2 extends PurchaseServer
{
    PurchaseServerV2(final String s, final String s2, final String s3)
    {
        super(s, s2, s3);
    }

    @Override
    protected final List getProductIds() throws PurchaseException {
        final JSONObject request = requestWithRetry("product", null);
        // A fresh map is assigned before parsing, so a parse failure leaves it empty or partly
        // filled.
        cachedEntries = new HashMap();
        try {
            final JSONObject jsonObject = request.getJSONObject("product_list");
            // An empty product list is only logged and returns an empty list, not an error.
            if (jsonObject.length() == 0) {
                Log.w("PurchaseServer", "product list is empty");
            }
            final Iterator keys = jsonObject.keys();
            final List list = new LinkedList();
            while (keys.hasNext()) {
                final String s = (String) keys.next();
                list.add(s);
                final JSONObject jsonObject2 = jsonObject.getJSONObject(s);
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                // optString does not throw when a field is absent, so every product gets all three
                // keys.
                hashMap.put("subscription_length", jsonObject2.optString("subscription_length"));
                hashMap.put("subscription_quota", jsonObject2.optString("subscription_quota"));
                hashMap.put("subscription_type", jsonObject2.optString("subscription_type"));
                cachedEntries.put(s, hashMap);
            }
            log("product ids: " + list.toString());
            return list;
        } catch (final JSONException ex) {
            throw new PurchaseException(-2002, ex.toString());
        }
    }

    @Override
    protected final boolean verifyPurchase(final String s, final String s2, final String s3) {
        try {
            final JSONObject jsonObject = new JSONObject();
            // Parsed only to read productId and, when no key is passed, developerPayload. The raw
            // string s is what is sent as the receipt.
            final JSONObject jsonObject2 = new JSONObject(s);
            final JSONObject jsonObject3 = new JSONObject();
            jsonObject3.put("receipt", s);
            jsonObject3.put("signature", s2);
            jsonObject.put("purchase_data", jsonObject3);
            jsonObject.put("product_id", jsonObject2.getString("productId"));
            // The inherited publicKey takes precedence. s3, or else the key extracted from the
            // receipt's payload, is used only when publicKey is null.
            if (publicKey != null) {
                final JSONObject jsonObject4 = new JSONObject();
                jsonObject4.put("authentication_token", publicKey);
                jsonObject.put("identification", jsonObject4);
            } else {
                final JSONObject jsonObject4 = new JSONObject();
                String license_key;
                if (s3 != null) {
                    license_key = s3;
                } else {
                    license_key = Purchase.extractLicenseKey(jsonObject2.getString("developerPayload"));
                }
                jsonObject4.put("license_key", license_key);
                jsonObject.put("identification", jsonObject4);
            }
            // The response body is ignored. Success means requestWithRetry returned without
            // throwing PurchaseException.
            requestWithRetry("purchase", jsonObject);
            return true;
        }
        catch (final JSONException ex) {
            Log.w("PurchaseServer", ex.toString());
            return false;
        }
        catch (final PurchaseException ex2) {
            Log.w("PurchaseServer", ex2.toString());
            return false;
        }
    }
}
