/*
 * Binds Google Play's billing service and keeps the proxy in a field, which the connection
 * callback sets and clears, and which dispose clears. Other calls reach Play through
 * connectedService, so they fail with -1011 until setup has connected. Product ids, inventory,
 * consumption and receipt verification each run on a new thread, and their results are posted to
 * the listener through the main-thread handler. A purchase spans two calls: launchPurchaseFlow
 * records the item type and opens Play's screen, then handleActivityResult builds the Purchase
 * from the returned intent and has the server verify it.
 */
package com.telteno.billing.v3;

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
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API 3) and to the purchase server. Product ids
 * come from the server, SKU details and owned purchases from Play; every purchase is verified by
 * the server before it counts. Play and server calls run on worker threads and their results reach
 * the IabListener on the main thread.
 */
final class IabHelper
{
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	/**
	 * Request code for startIntentSenderForResult; handleActivityResult ignores any result
	 * carrying a different code.
	 */
	private static final int PURCHASE_REQUEST_CODE = 12345;
	/**
	 * Maximum number of ids per getSkuDetails call, so 45 ids are queried as batches of 20, 20 and
	 * 5.
	 */
	private static final int SKU_QUERY_LIMIT = 20;

	private final Context context;
	private final IabListener listener;
	private final PurchaseServer server;
	/**
	 * Bound to the main looper, so every Runnable posted from a worker thread runs its listener
	 * callback on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean logEnabled;
	/**
	 * True once bindService accepted the bind; refresh and dispose read it to decide whether to
	 * bind or unbind.
	 */
	private boolean bound;
	/**
	 * Set by onServiceConnected and cleared on disconnect or dispose; worker threads read it only
	 * through connectedService.
	 */
	private IInAppBillingService service;
	/**
	 * Item type of the last launched purchase flow; handleActivityResult passes it to the Purchase
	 * it builds, because only the purchase data and signature are read from the result intent.
	 */
	private String purchaseItemType;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// A null proxy is reported with the same response 3 as a failed bind.
			service = IInAppBillingService.Stub.asInterface(binder);
			if (service == null)
			{
				listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
				return;
			}
			try
			{
				// The returned code, where 0 means supported, becomes the setup result unchanged.
				final int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
				listener.onSetupFinished(new IabResult(response, "Billing API 3 support: " + response));
			}
			catch (RemoteException e)
			{
				listener.onSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			log("Billing service disconnected.");
			// Later calls fail with -1011 in connectedService until onServiceConnected sets the
			// field again.
			service = null;
		}
	};

	IabHelper(FragmentActivity activity, IabListener listener, PurchaseServer server)
	{
		// The application context outlives the activity, so the binding does not hold on to the
		// activity.
		this.context = activity.getApplicationContext();
		this.listener = listener;
		this.server = server;
	}

	final void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

	/** Binds Google Play's billing service; IabListener.onSetupFinished tells the outcome. */
	final void initialize()
	{
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If bindService returns false, no connection callback follows, so the failure is reported
		// here instead.
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if (!bound)
		{
			listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	/** Sets the purchase server's base URL. */
	final void startSetup(String url)
	{
		server.setBaseUrl(url);
	}

	/** Sets the application id the purchase server knows this app by. */
	final void startPurchase(String appId)
	{
		server.setAppId(appId);
	}

	/** Binds the billing service again if an earlier bind could not be started. */
	final void refresh()
	{
		if (!bound)
		{
			initialize();
		}
	}

	final void dispose()
	{
		log("Disposing.");
		if (bound)
		{
			// Unbinding only when bound avoids calling unbindService for a connection that was
			// never registered.
			context.unbindService(connection);
			bound = false;
		}
		// Cleared even when not bound, so pending worker threads get -1011 from connectedService
		// instead of using the old proxy.
		service = null;
	}

	/** The server's details of a product (subscription_length, _quota and _type), or null. */
	final Map getProductDetails(String sku)
	{
		return server.getCachedEntry(sku);
	}

	/**
	 * Fetches the product ids from the purchase server on a new thread. They are reported through
	 * onQueryProductsFinished, or null is reported together with the server's error.
	 */
	final void queryProductIds()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Success is assumed, and it is replaced only by the error that a
				// PurchaseException carries.
				IabResult result = new IabResult(0, "Product ids received.");
				List productIds = null;
				try
				{
					productIds = server.getProductIds();
				}
				catch (PurchaseException e)
				{
					result = e.getError();
				}
				// Copied into final locals so the posted Runnable can capture them.
				final IabResult finalResult = result;
				final List finalIds = productIds;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryProductsFinished(finalResult, finalIds);
					}
				});
			}
		}).start();
	}

	/** Reads the owned purchases and the details of the given product ids from Play. */
	final void queryInventory(final List productIds)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final PurchaseInventory inventory = new PurchaseInventory();
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				// Owned inapp and subs purchases are read before the SKU details. The first
				// exception skips the remaining steps, and the listener still receives the
				// inventory as filled so far.
				try
				{
					queryPurchases(inventory, "inapp");
					queryPurchases(inventory, "subs");
					querySkuDetails(inventory, "inapp", productIds);
				}
				catch (PurchaseException e)
				{
					result = e.getError();
				}
				catch (RemoteException e)
				{
					result = new IabResult(-1001, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(-1002, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through the owned purchases of one item type. Each getPurchases call returns one page
	 * plus a continuation token, and the loop stops when the token is null or empty.
	 */
	private void queryPurchases(PurchaseInventory inventory, String itemType)
			throws PurchaseException, RemoteException, JSONException
	{
		// A null token asks for the first page.
		String continuationToken = null;
		do
		{
			final Bundle owned = connectedService().getPurchases(API_VERSION, context.getPackageName(), itemType,
					continuationToken);
			final int response = getResponseCode(owned);
			if (response != 0)
			{
				throw new PurchaseException(response, "Error refreshing inventory (querying owned items).");
			}
			final ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			final ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Missing lists are reported as -1002, the code this class uses for responses it
			// cannot parse.
			if (data == null || signatures == null)
			{
				throw new PurchaseException(-1002, "Bundle returned from getPurchases() lacks the purchase lists.");
			}
			// The i-th signature belongs to the i-th purchase data string.
			for (int i = 0; i < data.size(); i++)
			{
				// Purchase parses the JSON; a JSONException here ends the whole inventory query.
				final Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
				// Each purchase is indexed twice, by sku and by token.
				inventory.purchasesByKey.put(purchase.sku, purchase);
				inventory.purchasesByToken.put(purchase.token, purchase);
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));
	}

	/**
	 * Requests product details in batches and appends every returned entry to the inventory; an
	 * empty id list makes no call.
	 */
	private void querySkuDetails(PurchaseInventory inventory, String itemType, List productIds)
			throws PurchaseException, RemoteException, JSONException
	{
		for (int start = 0; start < productIds.size(); start += SKU_QUERY_LIMIT)
		{
			final Bundle query = new Bundle();
			// The batch end is clipped to the list size: with 45 ids, the batch starting at 40
			// takes ids 40 to 44.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
					productIds.subList(start, Math.min(productIds.size(), start + SKU_QUERY_LIMIT))));
			final Bundle details = connectedService().getSkuDetails(API_VERSION, context.getPackageName(), itemType,
					query);
			final int response = getResponseCode(details);
			final ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (response != 0 || list == null)
			{
				// A zero response without DETAILS_LIST still counts as an error and is reported as
				// -1002.
				throw new PurchaseException(response != 0 ? response : -1002, "Error refreshing inventory (querying prices).");
			}
			for (String json : list)
			{
				inventory.skuDetails.add(new SkuDetails(itemType, json));
			}
		}
	}

	/** Starts Play's buy screen; its result comes back through handleActivityResult. */
	final void launchPurchaseFlow(FragmentActivity activity, String sku, String itemType, String developerPayload)
	{
		try
		{
			// The developer payload goes into the purchase, and Purchase later reads it back from
			// the receipt JSON.
			final Bundle buy = connectedService().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType,
					developerPayload);
			final int response = getResponseCode(buy);
			if (response != 0)
			{
				listener.onPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// Stored before the screen opens, so handleActivityResult can build the Purchase with
			// this type.
			purchaseItemType = itemType;
			log("Launching buy intent for " + sku);
			// The activity receives the result and has to pass it on to handleActivityResult.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
		}
		catch (PurchaseException e)
		{
			listener.onPurchaseFinished(e.getError(), null);
		}
		catch (RemoteException e)
		{
			listener.onPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
		}
		catch (IntentSender.SendIntentException e)
		{
			listener.onPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
		}
	}

	/**
	 * Handles the result of Play's buy screen. A paid purchase goes to server verification, which
	 * reports through IabListener.onPurchaseFinished.
	 */
	final boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false for other request codes so the caller can handle them itself; true means
		// the result was handled here, whatever its outcome.
		if (requestCode != PURCHASE_REQUEST_CODE)
		{
			return false;
		}
		if (data == null)
		{
			listener.onPurchaseFinished(new IabResult(-1002, "Null data in IAB result"), null);
			return true;
		}
		// getExtras may return null, in which case getResponseCode returns 0.
		final int response = getResponseCode(data.getExtras());
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		log("Purchase result " + resultCode + ", response " + response);
		// Only RESULT_OK with response 0 counts as a purchase. RESULT_OK with a nonzero response
		// reports that response, and RESULT_CANCELED reports -1005.
		if (resultCode == Activity.RESULT_OK && response == 0)
		{
			if (purchaseData == null || signature == null)
			{
				listener.onPurchaseFinished(new IabResult(-1008, "IAB returned null purchase data or signature"), null);
				return true;
			}
			final Purchase purchase;
			try
			{
				purchase = new Purchase(purchaseItemType, purchaseData, signature);
			}
			catch (JSONException e)
			{
				listener.onPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
				return true;
			}
			// The listener hears onVerifyStarted before the server call begins on its worker
			// thread.
			listener.onVerifyStarted();
			verifyPurchase(purchaseData, signature, null, new SignatureCallback((IabUIHelper) listener, purchase));
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onPurchaseFinished(new IabResult(-1005, "User canceled."), null);
		}
		else
		{
			listener.onPurchaseFinished(new IabResult(-1006, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Has the purchase server verify a receipt; the verdict goes to the verifier on the main thread. */
	final void verifyPurchase(final String originalJson, final String signature, final String license,
			final SignatureVerifier verifier)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Blocking server call, which is why it runs on the worker thread; only its
				// boolean reaches the verifier.
				final boolean verified = server.verifyPurchase(originalJson, signature, license);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						verifier.onVerified(verified);
					}
				});
			}
		}).start();
	}

	/** Consumes the purchases at Play and reports once, with the last purchase. */
	final void consume(final List<Purchase> purchases)
	{
		// Consumes the purchases one after another, and a failure does not stop the loop. The
		// reported result is the last failure, or success if none failed: for three purchases
		// where only the first fails, that first failure is reported.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result = new IabResult(0, "Successful consume.");
				for (Purchase purchase : purchases)
				{
					try
					{
						final int response = connectedService().consumePurchase(API_VERSION, context.getPackageName(),
								purchase.token);
						if (response != 0)
						{
							result = new IabResult(response, "Error consuming sku " + purchase.sku);
						}
					}
					catch (PurchaseException e)
					{
						result = e.getError();
					}
					catch (RemoteException e)
					{
						result = new IabResult(-1001, "Remote exception while consuming sku " + purchase.sku);
					}
				}
				final IabResult finalResult = result;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchases.get(purchases.size() - 1), finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads the field once into a local, so a disconnect between the check and the use cannot
	 * return null; callers get -1011 instead.
	 */
	private IInAppBillingService connectedService() throws PurchaseException
	{
		final IInAppBillingService current = service;
		if (current == null)
		{
			throw new PurchaseException(-1011, "Billing service is not connected.");
		}
		return current;
	}

	/** Play leaves RESPONSE_CODE out when it is 0, and some versions send it as a long. */
	private static int getResponseCode(Bundle bundle)
	{
		// A long 1L and an int 1 both give 1; a missing key or a null bundle gives 0.
		final Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
		if (code == null)
		{
			return 0;
		}
		return ((Number) code).intValue();
	}

	private void log(String msg)
	{
		// Messages reach Logger only after setLogEnabled(true), because the flag starts out false.
		if (logEnabled)
		{
			Logger.debug(TAG, msg);
		}
	}
}
