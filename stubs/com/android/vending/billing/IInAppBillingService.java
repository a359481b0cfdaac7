/*
 * STAND-IN for Google Play's in-app billing service (the interface of Play Billing API 3 that the
 * Play Store app serves to the action com.android.vending.billing.InAppBillingService.BIND).
 * It is not Google's code and talks to no store. It answers unpaid: nothing is owned, and a buy
 * answer is "not paid" (RESPONSE_CODE 1) unless a test's own call to StandIn.setPaid(true) makes it
 * a paid purchase. A test makes Play present by registering a StandIn as the binder for the bind
 * intent (and Play's resolve info); the buy answer is the data of BUY_INTENT's intent, which the
 * test hands back to the activity as the result of the buy screen.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** The binder side of the interface; asInterface finds a service living in this process. */
	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}

	/** The stand-in store: a catalogue of SKU prices, unpaid buys, and the items a paid buy left owned. */
	class StandIn extends Stub
	{
		private final Context context;
		private final Map<String, String> prices;
		private final Map<String, String> owned = new LinkedHashMap<String, String>();
		private boolean paid;
		private int orders;

		public StandIn(Context context, Map<String, String> prices)
		{
			this.context = context;
			this.prices = prices;
		}

		/** The only way to have a purchase go through; for tests. */
		public void setPaid(boolean paid)
		{
			this.paid = paid;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return apiVersion == 3 ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			final ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
				if (prices.containsKey(sku))
				{
					details.add(json("productId", sku, "type", type, "price", prices.get(sku), "title", sku,
							"description", sku));
				}
			}
			final Bundle answer = answer(0);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			if (!prices.containsKey(sku))
			{
				return answer(4);
			}
			final Intent result = new Intent("com.android.vending.billing.PURCHASE");
			if (paid)
			{
				final String token = packageName + ".token." + (++orders);
				final String receipt = json("orderId", "standin." + orders, "packageName", packageName,
						"productId", sku, "purchaseTime", String.valueOf(System.currentTimeMillis()),
						"purchaseState", "0", "developerPayload", developerPayload, "purchaseToken", token);
				owned.put(token, receipt);
				result.putExtra("RESPONSE_CODE", 0);
				result.putExtra("INAPP_PURCHASE_DATA", receipt);
				result.putExtra("INAPP_DATA_SIGNATURE", "stand-in");
			}
			else
			{
				result.putExtra("RESPONSE_CODE", 1);
			}
			final Bundle answer = answer(0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, result, 0));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			final ArrayList<String> data = new ArrayList<String>();
			final ArrayList<String> signatures = new ArrayList<String>();
			if ("inapp".equals(type))
			{
				data.addAll(owned.values());
				for (int i = 0; i < data.size(); i++)
				{
					signatures.add("stand-in");
				}
			}
			final Bundle answer = answer(0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}

		private static Bundle answer(int responseCode)
		{
			final Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", responseCode);
			return bundle;
		}

		private static String json(String... keysAndValues)
		{
			final JSONObject object = new JSONObject();
			try
			{
				for (int i = 0; i < keysAndValues.length; i += 2)
				{
					object.put(keysAndValues[i], keysAndValues[i + 1]);
				}
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
			return object.toString();
		}
	}
}
